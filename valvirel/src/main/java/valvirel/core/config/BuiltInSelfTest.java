package valvirel.core.config;

import drlvm.unsafe.Inaccessible;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.CRC32;

import jdk.internal.vm.annotation.DontInline;

import valvirel.core.env.BuiltInProfiler;
import valvirel.core.env.Environment;
import valvirel.core.env.KeepClassMember;
import valvirel.core.env.TraceExceptions;
import valvirel.core.utils.ArraysUtils;
import valvirel.core.utils.StringUtils;

/**
 * Handles invalid conditions detected inside the agent.
 * <p>
 * Each category of detectable invalid condition is represented by a constant of this enumeration.
 * When self-testing is enabled for a category, {@link #failIfEnabled(Object)} produces a report and
 * halts the JVM; if self-testing is disabled then no action is taken. {@link #fail(Object)} always
 * reports and halts.
 * <p>
 * The report is written through {@link ConsoleLogger} and optionally to a file in a configured
 * directory. It contains the failed test, the cause, the host and guest binaries, the stack of the
 * current thread and the list of all threads.
 * <p>
 * Self-tests are selected with the oceanic.BuiltInSelfTest flag as a comma-separated list of
 * lowercase test names. "all" or "*" enables every test, a leading '-' disables a test, "show"
 * prints the settings and "file=DIR" sets the report directory.
 */
@Inaccessible
public enum BuiltInSelfTest
  {
    /*
     * Built-in self-test modes that we support are listed one per line.
     */
    @KeepClassMember ARMR("ARMR Engine"),
    @KeepClassMember AWT("Abstract Window Toolkit"),
    @KeepClassMember CLASSLOADING("Class Loading"),
    @KeepClassMember CRYPTO("Cryptography"),
    @KeepClassMember DE_ESCALATION("Privilege De-escalation"),
    @KeepClassMember DYNATRACE("Dynatrace"),
    @KeepClassMember ENVIRONMENT("Environment"),
    @KeepClassMember INSTRUMENTATION("Instrumentation API"),
    @KeepClassMember IO("Input/Output"),
    @KeepClassMember JFR("JDK Flight Recorder"),
    @KeepClassMember JMX("Java Management Extensions"),
    @KeepClassMember JNI("Java Native Interface"),
    @KeepClassMember LEXING("Tainted Lexical Analysis"),
    @KeepClassMember LOGGING("Security Logging"),
    @KeepClassMember NET("Network"),
    @KeepClassMember NSLR("NSLR"),
    @KeepClassMember RECOMPILER("Recompiler"),
    @KeepClassMember REFLECTION("Reflection"),
    @KeepClassMember SECURITY("Java Security"),
    @KeepClassMember SERVLET("Servlet API"),
    @KeepClassMember SQL("SQL API"),
    @KeepClassMember TAINTDATA("Memory Tainting Metadata"),
    @KeepClassMember TAINTING("Memory Tainting"),
    @KeepClassMember THREADING("Threading"),
    @KeepClassMember THREAD_STATE("Thread State");

    private static final String SHOW_COMMAND       = "show";
    private static final String ALL_COMMAND        = "all";
    private static final String STAR_COMMAND       = "*";
    private static final String FILE_COMMAND       = "file=";

    // reports are recorded in a specified directory with an auto-generated filename
    private static final String REPORT_FILE_PREFIX = "WRTK-BIST-";
    private static final String REPORT_FILE_TIME_FORMAT = "yyyyMMdd-HHmmss-SSS";
    private static final String REPORT_FILE_SUFFIX = ".log";

    // optional configurations for failure reporting
    private static String       reportDirectory    = null;
    /**
     * Ensures that only the first configure call applies options; later calls return at once.
     */
    private static boolean      configured         = false;

    private boolean             enabled;
    private final String        description;


    /**
     * Configures the self-test flags from the oceanic.BuiltInSelfTest flag.
     */
    public static void configure()
      {
        // Without the flag every test stays disabled.
        String command = Flag.getValue("oceanic.BuiltInSelfTest");
        if (command != null)
          configure(command);
      }

    /**
     * Called once to configure the self-test flags.
     */
    private static void configure(String command)
      {
        if (configured)
          return;
        else
          configured = true;

        boolean showRequested = false;
        // Options apply in order, so "all,-io" enables every test except IO, while "-io,all"
        // leaves IO enabled.
        String[] optionArray = command.split(",");
        for (final String rawOption : optionArray) {     
          String option = rawOption.trim();
          if (option.equalsIgnoreCase(SHOW_COMMAND)) {
            showRequested = true;
          } else if (option.equalsIgnoreCase(ALL_COMMAND) || option.equalsIgnoreCase(STAR_COMMAND)) {
            for (final BuiltInSelfTest mode : BuiltInSelfTest.class.getEnumConstants()) 
              mode.enable();
          } else if (option.regionMatches(true, 0, FILE_COMMAND, 0, FILE_COMMAND.length())) {
            String specificDirectory = option.substring(FILE_COMMAND.length(), option.length());
            try {
              File directory = new File(specificDirectory);
              // An unusable directory is only warned about and leaves any earlier report directory
              // in place.
              if (!directory.isDirectory()) {
                throw new IOException("Invalid directory");
              } else if (!directory.canWrite()) {
                throw new IOException("Cannot write to directory");
              } else {
                reportDirectory = directory.getCanonicalPath();
              }
            } catch (IOException e) {
              String m = e.getMessage();
              ConsoleLogger.warning( "Invalid file option '" 
                                   + specificDirectory 
                                   + "' for com.obnonex.BuiltInSelfTest; "
                                   + (m != null ? m : e.toString()));
            }
          } else if (option.length() > 0) {
            try {     
              // Accept '-X' notation for disabling of specific self-tests
              boolean toBeDisabled = (option.charAt(0) == '-');
              // Names are matched against the upper-cased constant names, so "thread_state"
              // selects THREAD_STATE.
              String s = option.substring(toBeDisabled ? 1 : 0, option.length()).toUpperCase();
              BuiltInSelfTest m = Enum.valueOf(BuiltInSelfTest.class, s);
              if (toBeDisabled) {
                m.disable();
              } else {
                m.enable();
              }
            } catch (IllegalArgumentException e) {
              // An unknown test name is warned about and the remaining options are still
              // processed.
              ConsoleLogger.warning("Invalid option '" + option + "' for BuiltInSelfTest");
            }
          }
        }

        // check whether an enabled test warrants printing diagnostics at startup
        boolean log = showRequested;
        // Any enabled test prints the settings table even when "show" was not requested.
        for (BuiltInSelfTest m : BuiltInSelfTest.values()) {
          if (m.isEnabled()) {
            log = true;
            System.err.println("AAMS Agent warning (BuiltInSelfTest): self-testing enabled for command=" + command);
            break;
          }
        }

        if (log) {
          showSettings();
        }
      }

    private static final void showSettings()
      {
        ConsoleLogger.startOptionTableInfo("Built-In-Self-Test Flags");
        for (BuiltInSelfTest m : BuiltInSelfTest.class.getEnumConstants()) {
          String option  = m.toString().toLowerCase(); 
          String value   = String.valueOf(m.enabled);
          String comment = m.description;
          ConsoleLogger.addOptionTableInfo(FlagValueType.BOOLEAN, option, value, comment);
        }
        ConsoleLogger.endOptionTableInfo();
      }

    /**
     * Creates an enumerated value.
     */
    private BuiltInSelfTest(String description)
      {
        this.description = description;
      }

    /**
     * Enables self-testing for this test.
     */
    private void enable()
      {
        // NSLR self-testing needs NSLR enabled with at least 64 bits
        if (this == NSLR)
          {
            if (!Flag.getBoolean("oceanic.UseNSLR"))
              {
                ConsoleLogger.warning("Ignoring option 'nslr' for oceanic.BuiltInSelfTest; oceanic.UseNSLR is disabled");
                return;
              } 
            else if (Flag.getInteger("oceanic.NSLRBits") < 64) 
              {
                ConsoleLogger.warning("Ignoring option 'nslr' for oceanic.BuiltInSelfTest; oceanic.NSLRBits must be >= 64");
                return;
              } 

            if (Flag.getBoolean("oceanic.VerboseStackTrace")) 
              {
                ConsoleLogger.warning("Option 'nslr' for oceanic.BuiltInSelfTest may report incorrect detections when oceanic.VerboseStackTrace is enabled; consider disabling oceanic.VerboseStackTrace");
              }
          }

        this.enabled = true;
      }

    /**
     * Disables self-testing for this test.
     */
    private void disable()
      {
        this.enabled = false;
      }

    /**
     * Returns true iff self-testing of this construct is enabled.
     */
    public boolean isEnabled()
      {
        return enabled;
      }

    /**
     * @see #fail(Object)
     */
    @DontInline
    public void failIfEnabled(Object causeInfo)
      {
        if (isEnabled())
          {
            fail(causeInfo);
          }
      }

    @DontInline
    public UnsupportedOperationException failIfEnabledWithThrow(Object causeInfo)
      {
        // When the test is enabled fail halts the JVM and this method does not return; otherwise
        // the caller gets an exception to throw.
        if (isEnabled())
          {
            fail(causeInfo);
          }
        
        // The exception is returned, not thrown, so callers write "throw
        // X.failIfEnabledWithThrow(...)".
        return unsupported(causeInfo);
      }

    @DontInline
    public UnsupportedOperationException failIfEnabledWithThrow()
      {
        return failIfEnabledWithThrow(null);
      }

    /**
     * @see #fail(Object)
     */
    @DontInline
    public void failIfEnabled(Object causeInfo, String... comments)
      {
        if (isEnabled())
          {
            fail(causeInfo, comments);
          }
      }

    private UnsupportedOperationException unsupported(Object causeInfo)
      {
        String message = null;
        Throwable cause = null;

        // Reading the cause must not fail while reporting, so any error here leaves the message or
        // cause as null.
        try {
          if (causeInfo instanceof Throwable) {
            cause = (Throwable)causeInfo;
            message = cause.getMessage();
          } else if (causeInfo != null) {
            message = causeInfo.toString();
          }
        } catch (Throwable t) {
          // no action required
        }

        final UnsupportedOperationException e = new UnsupportedOperationException(message, cause);

        return e;

      }

    /**
     * Registers that condition invalid has occurred as specified in causeInfo. {@link #fail(Object)} does not
     * return. It halts the JVM after writing a rather technical report about the problem.
     *
     * @param causeInfo
     *            a Throwable, String or null
     *
     */
    @DontInline
    public void fail(Object causeInfo)
      {
        fail(causeInfo, (String[]) null);
      }

    @DontInline
    public UnsupportedOperationException failWithThrow(Object causeInfo)
      {
        return failWithThrow(causeInfo, (String[]) null);
      }

    /**
     * Registers that condition invalid has occurred as specified in causeInfo, potentially also adding
     * a comment for the output.
     *
     * @see #fail(Object)
     */
    @DontInline
    public void fail(Object causeInfo, String... comments)
      {
        // Build the whole report in memory before publishing it.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
        // Buffering the whole report lets it go to the logger and the report file as one identical
        // block.
        PrintStream ps = new PrintStream(baos);

        recordTestInfo(ps, this);
        recordCauseInfo(ps, causeInfo, comments);

        ps.print("Host binary: ");
        recordBinaryInfo(ps, Environment.isInstalled() ? Environment.getEnvironment().getAgentJarFile() : null);
        if (Flag.getValue("oceanic.ContainerHome") != null)
          {
            ps.print("Guest binary: ");
            recordBinaryInfo(ps, Environment.isInstalled() ? Environment.getEnvironment().getGuestJarFile() : null);
          }

        recordCurrentThreadInfo(ps);
        recordProcessInfo(ps);

        publishReportAndShutdown(baos.toByteArray());
      }

    public UnsupportedOperationException failWithThrow(Object causeInfo, String... comments)
      {
        fail(causeInfo, comments);

        // Reached only if halting did not stop the thread.
        return unsupported("JVM shutdown failed");
      }
      
    private static void recordTestInfo(PrintStream ps, BuiltInSelfTest m)
      {
        ps.print("An invalid condition was detected for BuiltInSelfTest.");
        ps.println(m.name());
      }

    private static void recordBinaryInfo(PrintStream ps, File file)
      {
        if (file != null && file.isFile())
          {
            try
              {
                // Construct a string like:
                // "<title> version <version>, <vendor>" at <path>
                JarFile jarFile = new JarFile(file);
                // A jar without a manifest throws here and is reported by path and CRC only.
                Manifest manifest = jarFile.getManifest();
                if (manifest == null)
                  {
                    jarFile.close();
                    throw new IOException("No manifest");
                  }
                Attributes ma = manifest.getMainAttributes();
                String comment = ma.getValue("Implementation-Title");
                StringBuilder sb = new StringBuilder();
                sb.append("\"");
                if (comment != null)
                  sb.append(comment);
                if ((comment = ma.getValue("Implementation-Version")) != null)
                  sb.append(" version " + comment);
                if ((comment = ma.getValue("Implementation-Vendor")) != null)
                  sb.append(", " + comment);
                jarFile.close();
                sb.append("\" at ");
                ps.print(sb.toString());
              }
            catch (IOException t)
              {
              }

            ps.print(file.getAbsolutePath());

            // print a crc32 for the file
            FileInputStream testFileInput = null;
            try
              {
                CRC32 crc32 = new CRC32();
                testFileInput = new FileInputStream(file);
                byte[] buf = new byte[1024];
                int count = 0;
                // read returns -1 only at end of file; a zero-length read adds nothing to the
                // checksum.
                while ((count = testFileInput.read(buf)) >= 0)
                  crc32.update(buf, 0, count);
                ps.print(" (CRC32:" + Long.toHexString(crc32.getValue()) + ")");
              }
            catch (IOException e)
              {
                // ignore but continue processing
              }
            finally
              {
                if (testFileInput != null)
                  try
                    {
                      testFileInput.close();
                    }
                  catch (IOException e)
                    {
                    }
              }
            ps.println();
          }
        else
          {
            ps.println("unknown");
          }
      }

    private static void recordCauseInfo(PrintStream ps, Object causeInfo, String... comments)
      {
        if (comments != null && comments.length > 0)
          {
            ps.print("Detail: ");
            ps.println(StringUtils.join(" ", comments));
          }

        ps.print("Caused by: ");

        if (causeInfo instanceof Throwable)
          {
            ((Throwable) causeInfo).printStackTrace(ps);
          }
        else if (causeInfo != null)
          {
            ps.println(String.valueOf(causeInfo));
          }
        else {
          // With no cause given, the first caller frame outside Thread and this class is reported
          // as the location.
          StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
          stackTrace = removeThisClassFrames(stackTrace);
          ps.println((stackTrace.length > 0) ? stackTrace[0].toString() : "unknown");
        }
      }

    /**
     * Removes leading Thread and BuiltInSelfTest frames from the stack trace to allow developers to focus on
     * the source of the problem. If every frame is such a frame, the stack trace is returned unchanged.
     */
    private static StackTraceElement[] removeThisClassFrames(StackTraceElement[] stackTrace)
      {
        int i = 0;
        while (i < stackTrace.length
                && (stackTrace[i].getClassName().equals(Thread.class.getName()) || stackTrace[i].getClassName().equals(
                        BuiltInSelfTest.class.getName())))
          i++;
        // An all-filtered stack is kept whole so the report still has frames to show.
        if (i != 0 && i < stackTrace.length)
          {
            stackTrace = ArraysUtils.<StackTraceElement>copyOfRange(stackTrace, i, stackTrace.length);
        }

        return stackTrace;
      }

    private static void recordCurrentThreadInfo(PrintStream ps)
      {
        ps.println("---------------  T H R E A D  ---------------");
        ps.print("Current thread: ");
        Thread currentThread = Thread.currentThread();
        recordThreadDetail(ps, currentThread);
        StackTraceElement[] stackTrace = currentThread.getStackTrace();
        stackTrace = removeThisClassFrames(stackTrace);
        for (StackTraceElement element : stackTrace)
          {
            ps.print("\tat ");
            ps.print(element.getClassName());
            ps.print(".");
            ps.print(element.getMethodName());
            ps.print("(");
            ps.print(element.getFileName());
            ps.print(":");
            ps.print(element.getLineNumber());
            ps.println(")");
            }
      }

    private static void recordProcessInfo(PrintStream ps)
      {
        ps.println("---------------  P R O C E S S  ---------------");
        ps.println("Command line: ");
        ps.println(System.getProperty("sun.java.command"));

        ps.println("All threads: ( => current thread )");
        final Thread currentThread = Thread.currentThread();
        for (Thread thread : Thread.getAllStackTraces().keySet())
          {
            ps.print((thread == currentThread) ? "=>" : "  ");
            recordThreadDetail(ps, thread);
          }
      }

    private static void recordThreadDetail(PrintStream ps, Thread thread)
      {
        ps.print(thread.getClass().getName());
        ps.print(" \"");
        ps.print(thread.getName());
        ps.println("\"");
      }

    private static void publishReportAndShutdown(byte[] report)
      {
        // Pending profiler and exception output is flushed first because halt skips shutdown
        // hooks.
        BuiltInProfiler.showNow();
        TraceExceptions.showNow();

        ConsoleLogger.severe(new String(report));

        if (reportDirectory != null) try
          {
            StringBuilder filenameBuilder = new StringBuilder();
            filenameBuilder.append(REPORT_FILE_PREFIX);
            // Millisecond timestamps keep report names distinct between failures.
            filenameBuilder.append(new SimpleDateFormat(REPORT_FILE_TIME_FORMAT).format(new Date()));
            filenameBuilder.append(REPORT_FILE_SUFFIX);

            File report2 = new File(reportDirectory, filenameBuilder.toString());
            FileOutputStream fos = new FileOutputStream(report2);
            fos.write(report);
            fos.flush();
            fos.close();
          }
        catch (Throwable t)
          {
            // Silent failure of report file is low-impact.
          }

        // halt ends the process at once without running shutdown hooks or finalisers.
        Runtime.getRuntime().halt(-1);
      }
  }
