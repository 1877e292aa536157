package obnonex.safezone;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import obnonex.Messages;
import obnonex.properties.Encryption;
import obnonex.properties.ObnonexProperties;
import obnonex.properties.ObnonexPropertiesImpl;
import obnonex.utils.FilePathUtils;

/**
 * Contains and performs all the supporting tasks for agent configuration.
 */
public final class Configuration {
    /**
     * Is the host operating system a Windows operating system?
     */
    public static final boolean IS_WINDOWS_OS;

    /**
     * Filename of the Obnonex native agent library for the host operating system.
     */
    private static final String AGENT_LIBRARY_FILENAME;

    /**
     * Command-line argument that loads the Obnonex agent library by name.
     */
    private static final String AGENT_LIB_ARG = "-agentlib:obnonex";

    /**
     * Agent path command-line argument, for use by the Java command line.
     */
    private static final String AGENT_PATH_ARG = "-agentpath:";

    /**
     * File name of the Obnonex agent jar.
     */
    public static final String OBNONEX_JAR = "aams.jar";

    /**
     * Manifest field for the agent build timestamp.
     *
     * @see #OBNONEX_JAR
     */
    public static final String CREATION_TIMESTAMP = "Creation-Timestamp";

    /**
     * Manifest field for agent vendor.
     *
     * @see #OBNONEX_JAR
     */
    private static final String IMPLEMENTATION_VENDOR = "Implementation-Vendor";

    /**
     * Manifest field for agent title.
     *
     * @see #OBNONEX_JAR
     */
    private static final String IMPLEMENTATION_TITLE = "Implementation-Title";

    /**
     * Manifest field for agent build version.
     *
     * @see #OBNONEX_JAR
     */
    public static final String IMPLEMENTATION_VERSION = "Implementation-Version";

    /**
     * Manifest field for agent virtual build version.
     *
     * @see #OBNONEX_JAR
     */
    private static final String VIRTUAL_IMPLEMENTATION_VERSION = "Virtual-Implementation-Version";

    /**
     * Manifest field for agent language version.
     */
    public static final String ARMR_LANGUAGE_VERSIONS = "ARMR-Language-Versions-Supported";

    /**
     * Manifest field for agent internal build number.
     */
    static final String BUILD_LEVEL = "Build-level";

    /**
     * Name of JVM Java Instrumentation Services startup class in JVM manifest
     */
    private static final String PREMAIN_CLASS = "Premain-Class";

    /**
     * Name of JVM Main class in JVM manifest
     */
    private static final String MAIN_CLASS = "Main-Class";

    /**
     * Name of JVM Java Instrumentation Services dynamic attach class in JVM manifest
     */
    private static final String AGENT_CLASS = "Agent-Class";

    /**
     * Is the host JVM Java 7 (1.7), or lower.
     */
    public static final boolean IS_HOST_JAVA_7_MINUS;

    /**
     * Is the host JVM Java 8 (1.8), or lower.
     */
    static final boolean IS_HOST_JAVA_8_MINUS;

    /**
     * Is the host JVM Java 8 (1.8).
     */
    static final boolean IS_HOST_JAVA_8;


    /**
     * Relative path of <code>rt.jar</code> within a JRE home
     */
    public static final String JRE_RT_JAR_PATH = "lib" + File.separator + "rt.jar";

    /**
     * Relative path of <code>rt.jar</code> within a JDK home
     */
    public static final String JDK_RT_JAR_PATH = "jre" + File.separator + JRE_RT_JAR_PATH;

    /**
     * Value of the system property java.home at class initialization.
     */
    private static final String JAVA_HOME = System.getProperty("java.home");

    /**
     * Value of native system property sun.java.command.
     */
    private static final String SUN_JAVA_COMMAND = System.getProperty("sun.java.command", "");

    /**
     * Cache of agent properties.
     */
    public static ObnonexProperties OBNONEX_PROPERTIES = new ObnonexPropertiesImpl();

    /**
     * The boot time-stamp for the Obnonex AAMS agent, used in console log file names. It is equivalent to the time
     * returned by <code>System.currentTimeMillis()</code> when this class is first initialized.
     */
    private static final long AGENT_BOOT_TIME_STAMP = System.currentTimeMillis();

    /**
     * These defaults are used when no container home is set, or when no version-specific host and
     * guest jar pair exists.
     */
    private static final String DEFAULT_HOST_JAR_FILENAME = "host.jar";
    private static final String DEFAULT_GUEST_JAR_FILENAME = "guest.jar";

    /**
     * Host and guest jar filenames, chosen by the host and guest Java versions.
     */
    protected static final String HOST_JAR_FILENAME;
    private static final String GUEST_JAR_FILENAME;
    static final String CORE_JAR_FILENAME = "core.jar";

    /**
     * System out stream as installed by the agent.
     */
    private static PrintStream stdOut = System.out;

    /**
     * System error stream as installed by the agent, see {@link #stdOut}
     */
    private static PrintStream stdErr = System.err;

    /**
     * Reset the cache of agent properties.
     */
    public static void resetObnonexProperties() {
        // Later property lookups see the new cache. Values already derived during class
        // initialization, such as the jar file names, are not recomputed.
        OBNONEX_PROPERTIES = new ObnonexPropertiesImpl();

    }

    static {
        /*
         * Check the host for specific types of operating systems and JVMs.
         */
        String osName = System.getProperty("os.name").toLowerCase();
        IS_WINDOWS_OS = osName.contains("windows") || osName.contains("winnt");
        AGENT_LIBRARY_FILENAME = IS_WINDOWS_OS ? "obnonex.dll" : "libwaratek.so";

        final String hostJavaSpecVersion = System.getProperty("java.specification.version");
        if (null == hostJavaSpecVersion) {
            // The host version flags below depend on this property, so a missing value stops class
            // initialization.
            throw new ExceptionInInitializerError("Cannot determine host java.specification.version");
        }
        IS_HOST_JAVA_7_MINUS = "1.5".equals(hostJavaSpecVersion) || "1.6".equals(hostJavaSpecVersion) ||
                               "1.7".equals(hostJavaSpecVersion);
        IS_HOST_JAVA_8 = "1.8".equals(hostJavaSpecVersion);
        IS_HOST_JAVA_8_MINUS = IS_HOST_JAVA_8 || IS_HOST_JAVA_7_MINUS;

        // Console logging is installed here, before any jar lookup. The host JVM details logged
        // just below therefore also reach the console log file.
        Logger bootstrapLogger = Logger.getInstance();
        initConsoleLogging(bootstrapLogger);

        bootstrapLogger.config("Host JVM version:             " + hostJavaSpecVersion);
        bootstrapLogger.config("java.vm.name:                 " + System.getProperty("java.vm.name"));
        bootstrapLogger.config("java.vm.vendor:               " + System.getProperty("java.vm.vendor"));
        bootstrapLogger.config("java.vm.version:              " + System.getProperty("java.vm.version"));
        bootstrapLogger.config("java.vm.specification.name:   " + System.getProperty("java.vm.specification.name"));
        bootstrapLogger.config("java.vm.specification.vendor: " + System.getProperty("java.vm.specification.vendor"));
        bootstrapLogger.config("sun.boot.class.path:          " + System.getProperty("sun.boot.class.path"));



        String hostJarFilename = DEFAULT_HOST_JAR_FILENAME;
        String guestJarFilename = DEFAULT_GUEST_JAR_FILENAME;
        final String containerHome = OBNONEX_PROPERTIES.getObnonexProperty("ContainerHome");
        if (null != containerHome) {
            /*
             * Read the guest rt.jar manifest to determine the guest Java version.
             */
            File guestRtJar;
            try {
                guestRtJar = ElevateConfiguration.getRtJarFromContainerHome(containerHome);
            } catch (IOException e) {
                throw new ExceptionInInitializerError(e);
            }
            Map<String, String> manifest;
            try {
                manifest = Configuration.getManifest(guestRtJar);
            } catch (IOException e) {
                throw new ExceptionInInitializerError(e);
            }

            // The virtual version attribute is preferred over the plain implementation version
            // when the guest rt.jar carries both.
            String virtualImplementationVersion = manifest.get(Configuration.VIRTUAL_IMPLEMENTATION_VERSION);
            if (null == virtualImplementationVersion) {
                virtualImplementationVersion = manifest.get(Configuration.IMPLEMENTATION_VERSION);
            }

            // On a Java 8 host with a 1.6 guest the names become host8_6.jar and guest8_6.jar.
            // Hosts newer than 1.8 keep their spec version as is, for example "11".
            final String hostMajorVersion = getHostMajorVersionForUpgrade(hostJavaSpecVersion);
            final int guestMajorVersion = parseGuestMajorVersionForUpgrade(virtualImplementationVersion);
            hostJarFilename = "host" + hostMajorVersion + "_" + guestMajorVersion + ".jar";
            guestJarFilename = "guest" + hostMajorVersion + "_" + guestMajorVersion + ".jar";

            String oceanicHome = OBNONEX_PROPERTIES.getObnonexProperty("OceanicHome");
            // The lookup tries the most specific jar pair first, for example host8_6.jar with
            // guest8_6.jar. Then it tries host8.jar with guest8.jar, then host.jar with guest.jar.
            // Both jars of a pair must exist, so a host jar is never paired with a guest jar built
            // for other versions.
            if (!new File(oceanicHome, hostJarFilename).isFile() || !new File(oceanicHome, guestJarFilename).isFile()) {
                hostJarFilename = "host" + hostMajorVersion + ".jar";
                guestJarFilename = "guest" + hostMajorVersion + ".jar";

                if (!new File(oceanicHome, hostJarFilename).isFile() ||
                    !new File(oceanicHome, guestJarFilename).isFile()) {
                    hostJarFilename = DEFAULT_HOST_JAR_FILENAME;
                    guestJarFilename = DEFAULT_GUEST_JAR_FILENAME;
                }
            }

        }
        HOST_JAR_FILENAME = hostJarFilename;
        GUEST_JAR_FILENAME = guestJarFilename;
    }



    /**
     * Only 1.7 and 1.8 are shortened to a single digit. Any other spec version string is returned
     * unchanged and used in the jar names.
     */
    private static String getHostMajorVersionForUpgrade(String hostJavaSpecVersion) {
        if ("1.7".equals(hostJavaSpecVersion)) {
            return "7";
        } else if ("1.8".equals(hostJavaSpecVersion)) {
            return "8";
        }
        return hostJavaSpecVersion;
    }

    static boolean isJREHome(final String containerHome) {
        File containerJRE = new File(containerHome, JRE_RT_JAR_PATH);
        return containerJRE.exists() && containerJRE.isFile();
    }

    static boolean isJDKHome(final String containerHome) {
        File containerJRE = new File(containerHome, JDK_RT_JAR_PATH);
        if (!containerJRE.exists() || !containerJRE.isFile()) {
            return false;
        }

        File toolsJarFile = new File(containerHome, "lib" + File.separator + "tools.jar");
        return toolsJarFile.exists() && toolsJarFile.isFile();
    }

    /**
     * Version strings are matched by prefix. Anything that is not 1.4 through 1.7, including newer
     * versions, maps to 8. A null version throws NullPointerException, which surfaces as a class
     * initialization failure.
     */
    private static int parseGuestMajorVersionForUpgrade(String version) {
        if (version.startsWith("1.4")) {
            return 4;
        }
        if (version.startsWith("1.5") || version.startsWith("5.")) {
            return 5;
        }
        if (version.startsWith("1.6") || version.startsWith("6.")) {
            return 6;
        }
        if (version.startsWith("1.7")) {
            return 7;
        }
        return 8;
    }

    /**
     * Install stream copying log handlers on {@link System#out} and {@link System#err}
     *
     * @param bootstrapLogger initial logger for warnings
     */
    private static void initConsoleLogging(final Logger bootstrapLogger) {
        final String consoleLog = OBNONEX_PROPERTIES.getObnonexProperty("ConsoleLog");
        if (consoleLog == null) {
            /* No console log defined */
            return;
        }

        final File consoleLogFileSpec = new File(consoleLog);
        String consoleLogAbsolutePathFilename;
        // When ConsoleLog names an existing directory, each JVM gets its own file named from the
        // boot time stamp and PID, for example console_ts1700000000000_pid4242.log. Any other
        // value is used as the file path itself.
        if (consoleLogFileSpec.exists() && consoleLogFileSpec.isDirectory()) {
            final String absolutePathFilename =
                    new File(consoleLog, "console_ts" + AGENT_BOOT_TIME_STAMP + "_pid" + VMManagementHelper.getPID() +
                                         ".log").getAbsolutePath();
            consoleLogAbsolutePathFilename = absolutePathFilename;
        } else {
            consoleLogAbsolutePathFilename = consoleLog;
        }

        final PrintStream existingStdOut = stdOut;
        final PrintStream existingStdErr = stdErr;
        try {
            // The file is opened in append mode, so restarts that write to the same named file
            // keep earlier output. stdout and stderr share one FileOutputStream, so both streams
            // are interleaved in a single file.
            final FileOutputStream fos = new FileOutputStream(consoleLogAbsolutePathFilename, true);
            // Autoflush is on so console output reaches the log file without waiting for an
            // explicit flush.
            stdOut = new PrintStream(new CopyingOutputStream(existingStdOut, fos), true);
            stdErr = new PrintStream(new CopyingOutputStream(existingStdErr, fos), true);
        } catch (Exception e) {
            stdOut = existingStdOut;
            stdErr = existingStdErr;
            bootstrapLogger.warning(Messages.warnConsoleLogInitialization(e));
        }
        System.setOut(stdOut);
        System.setErr(stdErr);
    }

    /**
     * Find out if the agent has been passed a container home in the <code>ContainerHome</code> agent property.
     *
     * @return true if a container guest home has been passed to the agent
     */
    public static boolean hasContainerHome() {
        return getContainerHome() != null;
    }

    private static String normalizedJavaHome;

    /**
     * Get the normalized host java home directory path for pattern matching.
     *
     * @return normalized absolute path
     */
    static String getJavaHome() {
        // The java home path is normalized once and cached. Later calls return the same string.
        if (normalizedJavaHome == null) {
            normalizedJavaHome = FilePathUtils.normalize(JAVA_HOME);
        }
        return normalizedJavaHome;

    }

    private static String normalizedContainerHome;

    /**
     * Get the container home path if it was provided
     *
     * @return path of the container guest home, or <code>null</code>
     */
    static String getContainerHome() {
        // The ContainerHome property is read and cached on first use. A missing property stays
        // null and is looked up again on every call.
        if (normalizedContainerHome == null) {
            normalizedContainerHome = OBNONEX_PROPERTIES.getObnonexProperty("ContainerHome");
        }

        return normalizedContainerHome;
    }

    /**
     * Get the path to the Obnonex AAMS agent <code>aams.jar</code> that this class was loaded from.
     *
     * @return the <code>aams.jar</code> or <code>null</code>
     */
    public static File getJarFileForObnonexAgent() {
        // Bootstrap JVM loaded aams.jar
        if (Configuration.class.getClassLoader() == null) {
            return getObnonexJarFile();
        }

        String entryName = Configuration.class.getName().replace('.', '/')
                                   .concat(".class");
        URL location = Configuration.class.getClassLoader().getResource(entryName);
        if (location == null) {
            return null;
        }

        URL url = location;
        // Nested URLs such as jar:file:/a/aams.jar!/x are unwrapped by reparsing their path until
        // a file: URL remains. Any URL that cannot be reparsed gives null.
        while (!url.getProtocol().equalsIgnoreCase("file")) {
            try {
                url = new URL(url.getPath());
            } catch (Exception e) {
                return null;
            }
        }
        String path = url.getPath();
        // Only classes loaded from a jar are accepted. A class loaded from a plain directory has
        // no jar file to return.
        if (!location.getProtocol().equals("jar")) {
            return null;
        }
        // The "!/" plus entry suffix is cut off, so
        // ".../aams.jar!/obnonex/safezone/Configuration.class" yields ".../aams.jar".
        String jarFileName = path.substring(0, path.lastIndexOf("!/" + entryName));
        return FilePathUtils.normalizedFile(jarFileName);
    }

    /**
     * Attempts to find the path of <code>aams.jar</code>
     *
     * @return File pointing to <code>aams.jar</code> or <code>null</code> if not found
     */
    public static File getObnonexJarFile() {
        File file = getObnonexJarFromBootstrapClassPath();
        if (file == null) {
            // Not found on the bootstrap class path; derive it from the system class loader instead
            file = getObnonexJarFromSystemClassLoader();
        }
        return file;
    }

    /**
     * Retrieve <code>aams.jar</code> from the <code>sun.boot.class.path</code> system property. If this class was
     * not loaded by the bootstrap class loader, an {@link UnsupportedOperationException} is thrown.
     *
     * @return <code>aams.jar</code>, if found on the system's bootstrap class path; otherwise, <code>null</code>
     */
    private static File getObnonexJarFromBootstrapClassPath() {
        final String sunBootClassPathValue = System.getProperty("sun.boot.class.path");
        if (sunBootClassPathValue == null) {
            return null;
        }

        // Verify that this class was loaded by the bootstrap class loader
        if (Configuration.class.getClassLoader() != null) {
            throw new UnsupportedOperationException(OBNONEX_JAR + " is not loaded by bootstrap class loader");
        }

        final String[] classPathEntries = sunBootClassPathValue.split(File.pathSeparator);
        final String obnonexJarName = File.separator.concat(OBNONEX_JAR);
        final String obnonexJarNameForwardSlashes = "/".concat(OBNONEX_JAR);
        for (String entry : classPathEntries) {
            // Both separator styles are checked because boot class path entries may use forward
            // slashes even on Windows.
            if (entry.endsWith(obnonexJarName) || entry.endsWith(obnonexJarNameForwardSlashes)) {
                return FilePathUtils.normalizedFile(entry);

            }
        }
        return null;
    }

    /**
     * Retrieve <code>aams.jar</code> by loading this class as a resource from the system class loader and deriving
     * the location of its parent jar from that.
     *
     * @return aams.jar, or <code>null</code> if the location can't be converted to a file
     */
    private static File getObnonexJarFromSystemClassLoader() {
        final ClassLoader sysClassLoader = ClassLoader.getSystemClassLoader();
        final URL url =
                sysClassLoader.getResource("obnonex/safezone/Configuration.class");
        final String urlString = url.toString();
        // The substring assumes the resource URL contains both "file:" and '!', as a jar URL does.
        // A directory URL makes substring throw, and a missing resource throws
        // NullPointerException before this line.
        final String fileString =
                urlString.substring(urlString.indexOf("file:"), urlString.indexOf('!'));
        try {
            final URL fileUrl = new URL(fileString);
            return new File(fileUrl.toURI());
        } catch (MalformedURLException | URISyntaxException e) {
            return null;
        }

    }

    /**
     * Verify that the Obnonex agent is executing with the appropriate options.
     * <p/>
     * Exactly one of <code>-agentlib:obnonex</code> or <code>-agentpath:&lt;path&gt;/libwaratek.x</code> must be
     * specified on the command line.
     */
    static void verifyCommandLine() {
        boolean agentPathArgFound = false;
        boolean agentLibArgFound = false;
        String agentPath = null;
        for (String cmdLineArg : VMManagementHelper.getVmArguments()) {
            if (cmdLineArg.equals(AGENT_LIB_ARG)) {
                agentLibArgFound = true;
            }
            // The -agentpath entry only counts when it ends with this platform's library file
            // name. An -agentpath for some other native agent is ignored.
            if (cmdLineArg.startsWith(AGENT_PATH_ARG) && cmdLineArg.endsWith(AGENT_LIBRARY_FILENAME)) {
                agentPathArgFound = true;
                agentPath = cmdLineArg;
            }
        }

        // Exactly one form must be present. Both forms together, or neither, is rejected, so the
        // native library is never loaded twice and the agent never starts without it.
        if (agentPathArgFound && agentLibArgFound || ! (agentPathArgFound || agentLibArgFound)) {
            // if both or none are matched, complain
            throw new UnsupportedOperationException("One of either '" + AGENT_LIB_ARG + "' or " +
                                                    '\'' + AGENT_PATH_ARG + '<' + "path-to-" + AGENT_LIBRARY_FILENAME +
                                                    ">' " + "must be specified on the JVM command-line.");
        }

        // Save the agent library path
        if (agentPath != null) {
            // Only the path after "-agentpath:" is stored. For "-agentpath:/opt/w/libwaratek.so"
            // that is "/opt/w/libwaratek.so".
            OBNONEX_PROPERTIES.setObnonexProperty("ObnonexAgentPath", agentPath.substring(AGENT_PATH_ARG.length()));
        }
    }

    /**
     * Verify that we still have access to the Obnonex home directory,
     * should we need to ever load Obnonex jar files.
     *
     * @return the Oceanic home directory
     */
    static String verifyObnonexHome() throws FileNotFoundException {
        final String coreJarFilename = getValvirelJarFilename();
        String oceanicHome = OBNONEX_PROPERTIES.getObnonexProperty("OceanicHome");
        if (!FilePathUtils.normalizedFile(oceanicHome, coreJarFilename).isFile()) {
            throw new FileNotFoundException("Could not find \"" + coreJarFilename + "\" in OceanicHome=" + oceanicHome);
        }
        // The guest jar is only required when a container home is configured.
        if (hasContainerHome() &&
            !FilePathUtils.normalizedFile(oceanicHome, GUEST_JAR_FILENAME).isFile()) {
            throw new FileNotFoundException(
                    "Could not find \"" + GUEST_JAR_FILENAME + "\" in OceanicHome=" + oceanicHome);
        }

        return oceanicHome;
    }

    /**
     * Adds the container properties to the launch mode command and logs the resulting command.
     *
     * @param launchModeCmd primary launch mode command
     * @param launchModeArgs the application arguments
     * @return the application arguments, unchanged
     */
    static String[] exportJNIModeCommands(final ArrayList<String> launchModeCmd, String[] launchModeArgs) {
        exportContainerProperties(launchModeCmd.size(), launchModeCmd);
        logCommandInfo(launchModeCmd, launchModeArgs);
        return launchModeArgs;
    }

    /**
     * Moves the leading VM options of the command line into the launch mode command and adds the container
     * properties.
     *
     * @param advancedLaunchModeCmd primary launch mode command
     * @param commandArgs the rest of the arguments from command line
     * @return the arguments that follow the VM options
     */
    static String[] exportAdvancedLaunchModeCommands(final ArrayList<String> advancedLaunchModeCmd, String[] commandArgs)
            throws Exception {
        int i;
        // Scanning stops at the first argument that does not start with '-', which is the main
        // class, or at -jar. Everything from that index on is returned as the guest's program
        // arguments.
        for (i = 0; i < commandArgs.length && commandArgs[i].startsWith("-"); i++) {
            String commandArg = commandArgs[i];
            if (commandArg.equals("-jar")) {
                /* -jar ends the VM options */
                break;
            }
            advancedLaunchModeCmd.add(commandArg);
            if (commandArg.equals("-cp") || commandArg.equals("-classpath")) {
                // the class path value follows the option
                if (++i < commandArgs.length) {
                    advancedLaunchModeCmd.add(commandArgs[i]);
                } else {
                    break;
                }
            } else if (commandArg.startsWith("-D") || commandArg.startsWith("-javaagent:") ||
                       commandArg.startsWith("-Xbootclasspath:") || commandArg.startsWith("-Xbootclasspath/a:") ||
                       commandArg.startsWith("-Xbootclasspath/p:")) {
                // other VM properties added to guest command as is
            } else {
                Logger.getInstance().warning(Messages.warnIgnoringArgument(commandArg));
            }
        }
        // Container properties are inserted at the end of the launch command, after the copied
        // options.
        exportContainerProperties(advancedLaunchModeCmd.size(), advancedLaunchModeCmd);
        // i now points at class to run with subsequent commands as args
        commandArgs = Arrays.copyOfRange(commandArgs, i, commandArgs.length);
        logCommandInfo(advancedLaunchModeCmd, commandArgs);
        return commandArgs;
    }

    private static void logCommandInfo(List<String> advancedLaunchModeCmd, String[] commandArgs) {
        // Log the guest command
        StringBuilder command = new StringBuilder("Container command:");
        for (int j = 0; j < advancedLaunchModeCmd.size(); j++) {
            command.append(" ").append(advancedLaunchModeCmd.get(j));
        }
        for (int j = 0; j < commandArgs.length; j++) {
            command.append(" ").append(commandArgs[j]);
        }
        Logger.getInstance().config(command.toString());
    }

    /**
     * Exports the host VM arguments, class path and container properties into the launch mode command.
     *
     * @param legacyLaunchModeCmd primary launch mode command
     * @param launchModeArgs the application arguments, may be <code>null</code>
     * @return the main class name followed by the application arguments
     */
    static String[] exportLegacyLaunchModeCommands(ArrayList<String> legacyLaunchModeCmd, String[] launchModeArgs) {
        final Logger logger = Logger.getInstance();
        // Only pick up specific host properties
        logger.warning("AAMS Agent is using legacy launch mode. Advanced launch mode is recommended.");
        for (final String commandArgument : VMManagementHelper.getVmArguments()) {
            if (isObnonexInputArgument(commandArgument)) {
                continue;
            }

            if (commandArgument.startsWith("-D")) {
                exportLegacyLaunchModeProperty(commandArgument, legacyLaunchModeCmd);
            } else if (commandArgument.startsWith("-javaagent:")) {
                exportLegacyLaunchModeAgent(commandArgument, legacyLaunchModeCmd);
            } else if (commandArgument.startsWith("-Xbootclasspath/p:") ||
                       commandArgument.startsWith("-Xbootclasspath/a:") ||
                       commandArgument.startsWith("-Xbootclasspath:")) {
                final String type;
                if (commandArgument.startsWith("-Xbootclasspath/p:")) {
                    type = " prepended with ";
                } else if (commandArgument.startsWith("-Xbootclasspath/a:")) {
                    type = " appended with ";
                } else {
                    type = " set to ";
                }
                final String key = commandArgument.substring(0, commandArgument.indexOf(':') + 1);
                final String hostPaths = commandArgument.substring(key.length(), commandArgument.length());
                logger.warning("JVM bootclasspath has been"
                               + type
                               + "the following path(s) '"
                               + hostPaths
                               + "'; advanced launch mode is recommended for safest application of -Xbootclasspath option");

                // Host paths are rewritten to their guest equivalents so the boot class path
                // option refers to the container's runtime.
                String guestPaths = UpgradeVMBootSupport.getVM().getPatchAllHostJavaPathsToGuestJavaPaths(hostPaths);

                logger.warning("Container bootclasspath has been"
                               + type
                               + "the following path(s) '"
                               + guestPaths
                               + "'; advanced launch mode is recommended for safest application of -Xbootclasspath option");
                // Export the -Xbootclasspath option with the guest paths
                exportLegacyLaunchModeProperty(key + guestPaths, legacyLaunchModeCmd);
            }
        }

        exportLegacyLaunchModeClassPath(legacyLaunchModeCmd);
        exportContainerProperties(legacyLaunchModeCmd.size(), legacyLaunchModeCmd);
        // Rebuild a new args array
        if (launchModeArgs == null) {
            launchModeArgs = new String[0];
        }
        //Include the application's main class name
        String[] commandArgs = new String[launchModeArgs.length + 1];
        // getMainClass may return an empty string when sun.java.command was not set. That empty
        // name is still placed at index 0.
        commandArgs[0] = getMainClass();
        System.arraycopy(launchModeArgs, 0, commandArgs, 1, launchModeArgs.length);
        logCommandInfo(legacyLaunchModeCmd, commandArgs);
        return commandArgs;
    }

    /**
     * Legacy launch mode support for java agents
     *
     * @param agent host agent line (e.g. -javaagent:/path/to/lib.jar)
     * @param list the guest command to add the agent to
     */
    private static void exportLegacyLaunchModeAgent(final String agent, final List<String> list) {
        // Allowed host agents are not passed on to the guest
        if (isAllowedHostJavaAgent(agent)) {
            Logger logger = Logger.getInstance();
            logger.warning(Messages.warnAllowingHostJavaAgent(agent));
            return;
        }

        list.add(agent);
    }

    private static void exportLegacyLaunchModeProperty(String property, List<String> list) {
        // Allowed host properties are passed on unchanged
        if (isAllowedVMProperty(property)) {
            Logger logger = Logger.getInstance();
            logger.warning(Messages.warnAllowingHostProperty(property));
        } else {
            // Let the VM implementation transform the argument
            String transformedProperty = UpgradeVMBootSupport.getVM().exportLegacyLaunchModeCommandArgument(property);
            // A null result from the VM means the option must not reach the guest, so it is
            // dropped with a warning.
            if (transformedProperty == null) {
                // Don't copy forward
                Logger.getInstance().warning(Messages.warnIgnoringAdvancedLaunchModeOption(property));
                return;
            } else if (!transformedProperty.equals(property)) {
                Logger logger = Logger.getInstance();
                logger.warning(Messages.warnTransformingCommand(property, transformedProperty));
                property = transformedProperty;
            }
        }
        // Finally copy forwards
        list.add(property);
    }

    private static void exportLegacyLaunchModeClassPath(List<String> list) {
        String[] hostCP = null;
        String oldCP = null;
        // The last -Djava.class.path entry already in the list wins. When none is present, the
        // host property is used, defaulting to ".".
        for (String cmd : list) {
            if (cmd.startsWith("-Djava.class.path=")) {
                // Extract path value after '=' character
                oldCP = cmd.substring(cmd.indexOf('=') + 1, cmd.length());
                hostCP = oldCP.split(File.pathSeparator);
            }
        }

        if (hostCP == null) {
            // Host java.class.path not redefined at command line level, so use property
            oldCP = System.getProperty("java.class.path", ".");
            hostCP = System.getProperty("java.class.path", ".").split(File.pathSeparator);
        }

        boolean converted = false;
        StringBuilder newBuf = new StringBuilder();
        for (int i = 0; i < hostCP.length; i++) {
            String path = hostCP[i];
            // Each host class path entry is replaced by its guest path when a mapping exists and
            // kept otherwise. A warning is logged only when at least one entry changed.
            if (path != null) {
                if (i > 0) {
                    newBuf.append(File.pathSeparator);

                }
                String guestPath = UpgradeVMBootSupport.getPatchedHostJavaPathToGuestJavaPath(path);
                if (guestPath != null) {
                    converted = true;
                    path = guestPath;
                }
                newBuf.append(path);
            }
        }
        String newCP = newBuf.toString();
        if (converted) {
            Logger logger = Logger.getInstance();
            logger.warning(Messages.warnTransformingJavaClassPath(oldCP, newCP));
        }
        list.add("-Djava.class.path=" + newCP);
    }

    private static void exportContainerProperties(int insertPos, List<String> list) {
        // Now extract any 'container:' specified properties
        Properties props = System.getProperties();
        final Enumeration propertyNames = props.propertyNames();
        while (propertyNames.hasMoreElements()) {
            String name = (String) propertyNames.nextElement();
            String value = props.getProperty(name, "");
            if (name.startsWith("container:")) {
                String optionName = name.substring("container:".length(), name.length());
                if (!optionName.startsWith("-D")) {
                    optionName = "-D" + optionName;
                }
                int reclaimed = clearOption(optionName, list);
                // Every earlier entry for the same option, bare or with "=value", is removed
                // first, so a container: property replaces the host value instead of duplicating
                // it. If removed entries sat before the insertion point, the point moves back by
                // that count so new options still land where the caller asked.
                if (reclaimed > 0) {
                    insertPos = insertPos - reclaimed;
                }
                // An empty value only deletes the option from the guest command. Setting
                // container:foo to "" therefore strips -Dfoo without adding anything back.
                if (value.length() != 0) {
                    // An insertion point at or past the end appends instead, because add(index)
                    // would throw for an index greater than the size.
                    if (insertPos >= list.size()) {
                        list.add(optionName + '=' + value);
                    } else {
                        list.add(insertPos, optionName + '=' + value);
                    }
                    insertPos++;
                }
            }
        }
    }

    private static int clearOption(String option, List<String> list) {
        if (null == option) {
            return 0;
        }
        int reclaimed = 0;
        for (final Iterator<String> iter = list.iterator(); iter.hasNext(); ) {
            final String item = iter.next();
            // Prefix matching alone would also remove longer names such as -Dfoo.bar when clearing
            // -Dfoo. The '=' check after the prefix keeps removal to the exact option, with or
            // without a value.
            if (item.startsWith(option)) {
                if (item.length() > option.length()) {
                    if (item.charAt(option.length()) == '=') {
                        iter.remove();
                        reclaimed++;
                    }
                } else {
                    iter.remove();
                    reclaimed++;
                }
            }
        }
        return reclaimed;
    }

    /**
     * Collects the application main class and the entry classes of the java agents on the command line
     *
     * @return map of proxy classes
     */
    static Map<String, Class<?>> loadProxyClasses() {
        final Map<String, Class<?>> proxy = new HashMap<String, Class<?>>();

        // proxy the application's main class
        String main = getMainClass();
        if (main != null) {
            proxy.put(main, Proxy.class);
        }

        for (String argument : VMManagementHelper.getVmArguments()) {
            argument = argument.trim();
            String jarPath = getJavaAgentPath(argument);
            if (jarPath != null) {
                try {
                    Map<String, String> manifest = getManifest(new File(jarPath));
                    for (String key : manifest.keySet()) {
                        // Premain, agent and main classes of every -javaagent jar map to Proxy. A
                        // jar that cannot be read contributes nothing.
                        if (key.equals(PREMAIN_CLASS) || key.equals(MAIN_CLASS) || key.equals(AGENT_CLASS)) {
                            proxy.put(manifest.get(key), Proxy.class);
                        }
                    }
                } catch (IOException e) {
                    // agent is not a readable jar; skip it
                }
            }
        }

        return Collections.unmodifiableMap(proxy);
    }

    static String getJavaAgentPath(String argument) {
        if (!argument.startsWith("-javaagent:")) {
            return null;
        }
        // Agent options after '=' are dropped, so "-javaagent:/a/b.jar=opts" gives "/a/b.jar".
        int first = argument.indexOf('=');
        if (first < 0) {
            first = argument.length();
        }

        String jarFileName = argument.substring("-javaagent:".length(), first);
        return FilePathUtils.normalize(jarFileName);
    }

    static String getMainClass() {
        String command = SUN_JAVA_COMMAND;

        // sun.java.command is read with an empty default, so this is never null. Only the first
        // whitespace-separated token is used. A jar launch is resolved to its Main-Class when the
        // manifest provides one.
        if (command != null) {
            // trim white space
            command = command.trim();
            int first = 0;
            for (; first < command.length(); first++) {
                if (Character.isWhitespace(command.charAt(first))) {
                    break;
                }
            }
            // main class is first item
            command = command.substring(0, first);
            if (command.endsWith(".jar")) {
                // try to get actual main class out of manifest
                String className = getMainClassFromJarFile(command);
                if (className != null) {
                    command = className;
                }
            }
        }
        return command;
    }

    private static String getMainClassFromJarFile(String jarFile) {
        /*
         * We need to parse the manifest of the jar file and look for the
         * MAIN_CLASS value
         */
        try {
            Map<String, String> manifest = getManifest(new File(jarFile));
            String className = manifest.get(MAIN_CLASS);
            // A Main-Class written with slashes is converted to a dotted class name.
            if (className != null && className.contains("/")) {
                className = className.replace('/', '.');
            }
            return className;
        } catch (Exception e) {
            return null; // ignore, i.e. return null as can't get it from jar file
        }
    }

    /**
     * Helper to open the manifest details of a given file and return as a convenient map of values
     * pertaining to the version and other useful details.
     *
     * @param file file to obtain manifest from
     *
     * @return the key-value mapped manifest entries from the manifest file
     *
     * @throws ZipException file is not a zip file
     * @throws IOException  failure reading or opening the zip
     */
    public static Map<String, String> getManifest(final File file) throws ZipException, IOException {
        // A jar without META-INF/MANIFEST.MF makes getInputStream fail on the null entry. The zip
        // is closed only on the success path.
        final ZipFile zipFile = new ZipFile(file);
        final ZipEntry entry = zipFile.getEntry("META-INF/MANIFEST.MF");
        final Manifest manifest = new Manifest(zipFile.getInputStream(entry));
        final Attributes attributes = manifest.getMainAttributes();
        final HashMap<String, String> map = new HashMap<String, String>();
        for (Map.Entry<Object, Object> attribute : attributes.entrySet()) {
            map.put(attribute.getKey().toString(), attribute.getValue().toString());
        }
        zipFile.close();
        return map;
    }

    /**
     * Prevents host container specific properties from being passed into a container
     *
     * @return <code>true</code> if <code>-Dcontainer:</code>, <code>-Dwaratek:</code> or <code>-Dcom.obnonex.</code>
     *         host properties or the agent's own javaagent are found, <code>false</code> otherwise
     */
    static boolean isObnonexInputArgument(final String argument) {
        if (argument.startsWith("-Dcom.obnonex.") || argument.startsWith("-Dwaratek:") ||
            argument.startsWith("-Dcontainer:")) {
            return true;
        }

        // skip AAMS agent loading
        if (argument.startsWith("-javaagent:")) {
            final String path = Configuration.getJavaAgentPath(argument);
            // Only the agent whose normalized path equals the OceanicAgent property is treated as
            // the agent's own and skipped.
            final String agent = Configuration.OBNONEX_PROPERTIES.getObnonexProperty("OceanicAgent");
            if (path != null && agent != null && path.equals(agent)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Check if the property is supposed to receive an absolute path.
     *
     * @param property a property name
     * @return true, if the absolute path pattern matches the property
     */
    static boolean isAbsolutePathProperty(final String property) {
        final String requiredAbsolutePathProperties =
                OBNONEX_PROPERTIES.getObnonexProperty("AbsolutePathProperties");
        return isMatchingProperty(requiredAbsolutePathProperties, property);
    }

    /**
     * Check if the property is allowed to be passed directly to the guest
     * VM with either relative or absolute paths (pre-converted).
     *
     * @param property a property name
     * @return true, if this property name might be used by the guest and it does not need to be remapped
     */
    static boolean isAllowedVMProperty(final String property) {
        final String allowedVMProperties =
                OBNONEX_PROPERTIES.getObnonexProperty("AllowVMProperties");
        return isMatchingProperty(allowedVMProperties, property);
    }

    private static boolean isMatchingProperty(final String matchingProperties, final String property) {
        if (!property.startsWith("-D")) {
            return false;
        }

        final int start = property.indexOf('=');
        // The key runs up to the first '='. A bare -Dflag uses the whole remainder as the key.
        final String key = property.substring("-D".length(), start < 0 ? property.length() : start);

        if (matchingProperties == null || matchingProperties.length() == 0) {
            return false;
        }

        // Names in the list are separated by '=' and matched as prefixes of the property key. With
        // "java.=user." both -Djava.home and -Duser.dir match.
        final String[] needles = matchingProperties.split("=");
        for (final String needle : needles) {
            if (key.startsWith(needle)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Check if the java agent is allowed to stay with the host rather than be passed to the guest.
     *
     * @param agent a javaagent:path argument
     * @return true, if this agent is in the allowed agents list
     */
    private static boolean isAllowedHostJavaAgent(final String agent) {
        if (!agent.startsWith("-javaagent:")) {
            return false;
        }
        final String jarPath = getJavaAgentPath(agent);
        if (jarPath == null || jarPath.length() == 0) {
            return false;
        }
        final String normalizedJarPath = FilePathUtils.normalize(jarPath);

        final String allowedJavaAgents = OBNONEX_PROPERTIES.getObnonexProperty("AllowVMAgents");
        if (allowedJavaAgents == null || allowedJavaAgents.length() == 0) {
            return false;
        }

        final String[] allowedJarPaths = allowedJavaAgents.split(File.pathSeparator);

        for (final String allowedJarPath : allowedJarPaths) {
            // An entry without a path separator is matched as a file name suffix of the agent
            // path. An entry with a separator must equal the normalized path exactly.
            if (!allowedJarPath.contains(File.separator)) {
                if (jarPath.endsWith(allowedJarPath)) {
                    return true;
                }
            } else {
                final String normalAllowedJarPath = FilePathUtils.normalize(allowedJarPath);
                if (normalizedJarPath.equals(normalAllowedJarPath)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Get the name of the jar file to examine for the valvirel jar
     *
     * @return the filename of the valvirel jar
     */
    private static String getValvirelJarFilename() {
        // With a container the version-specific host jar stands in for core.jar. Both verification
        // and manifest logging therefore read the same file.
        return hasContainerHome() ? HOST_JAR_FILENAME : CORE_JAR_FILENAME;
    }

    /**
     * Log the version of the host agent
     *
     * @throws Exception if the jar doesn't exist or can't be read for the agent manifest
     */
    static void logHostInfo() throws Exception {
        final Map<String, String> attributes = getValvirelJarManifestValues();
        String title = attributes.get(IMPLEMENTATION_TITLE);
        String version = attributes.get(IMPLEMENTATION_VERSION);
        String vendor = attributes.get(IMPLEMENTATION_VENDOR);

        StringBuilder initLog = new StringBuilder("AAMS Agent API is ");
        if (title != null) {
            initLog.append('"').append(title);
            if (version != null) {
                initLog.append(" version ").append(version);
            }
            if (vendor != null) {
                initLog.append(", ").append(vendor);
            }
            initLog.append("\" at ");
        }
        initLog.append(getValvirelJarFilename());

        Logger.getInstance().config(initLog.toString());
    }

    /**
     * Obtain an attributed map of the manifest of the valvirel jar in the Oceanic home.
     *
     * @return attributed manifest
     *
     * @throws Exception if there are problems parsing either because the file doesn't exist or isn't valid
     */
    public static Map<String, String> getValvirelJarManifestValues() throws Exception {
        // Verification runs first, so a missing jar fails with a message naming the jar and
        // OceanicHome rather than a bare zip error.
        String oceanicHome = verifyObnonexHome();

        return getManifest(new File(oceanicHome, getValvirelJarFilename()));
    }

    /**
     * Log the container jre in use, if known
     *
     * @throws java.lang.Exception if the jar doesn't exist or can't be read for the agent manifest
     */
    static void logGuestInfo(final File guestRtJar) throws Exception {
        Map<String, String> valvirelAttributes = Configuration.getManifest(guestRtJar);
        final String title = valvirelAttributes.get(Configuration.IMPLEMENTATION_TITLE);
        String version = valvirelAttributes.get(Configuration.VIRTUAL_IMPLEMENTATION_VERSION);
        if (version == null) {
            version = valvirelAttributes.get(Configuration.IMPLEMENTATION_VERSION);
        }
        String vendor = valvirelAttributes.get(Configuration.IMPLEMENTATION_VENDOR);
        String buildLevel = valvirelAttributes.get(Configuration.BUILD_LEVEL);

        if (title != null) {
            final StringBuilder containerLog = new StringBuilder("Container API is \"");
            containerLog.append(title);
            if (version != null) {
                containerLog.append(" version ").append(version);
                if (buildLevel != null) {
                    containerLog.append(" (build ").append(buildLevel).append(')');
                }
            }
            if (vendor != null)
                containerLog.append(", ").append(vendor);
            containerLog.append("\" at ").append(guestRtJar);

            Logger.getInstance().config(containerLog.toString());
        } else {
            Logger.getInstance().config("Unknown JRE in " + guestRtJar);
        }
    }

    /**
     * Logs information about the host jvm, environment, command arguments and agent properties
     *
     * @param hostLogger application logger for host agent logging
     */
    static void logBootInfo(Logger hostLogger) {
        final StringBuilder logBuilder = new StringBuilder();
        logBuilder.append("java version \"").append(System.getProperty("java.version")).append("\"\n");
        hostLogger.config(logBuilder.toString());

        logBuilder.setLength(0);
        logBuilder.append(System.getProperty("java.runtime.name")).append(" (build ");
        logBuilder.append(System.getProperty("java.runtime.version")).append(")\n");
        hostLogger.config(logBuilder.toString());

        logBuilder.setLength(0);
        logBuilder.append(System.getProperty("java.vm.name"));
        final long maxMem = Runtime.getRuntime().maxMemory();
        if (maxMem > 0)
            logBuilder.append(", ").append(maxMem / (1024 * 1024)).append(" MB heap");
        logBuilder.append(" (build ").append(System.getProperty("java.vm.version"));
        final String info = System.getProperty("java.vm.info");
        if (info != null)
            logBuilder.append(", ").append(info);
        logBuilder.append(")\n");
        hostLogger.config(logBuilder.toString());

        logBuilder.setLength(0);
        logBuilder.append(System.getProperty("os.name")).append(" version ");
        logBuilder.append(System.getProperty("os.version")).append(", ");
        logBuilder.append(Runtime.getRuntime().availableProcessors()).append("x ");
        logBuilder.append(System.getProperty("os.arch")).append(" processor(s)\n");
        hostLogger.config(logBuilder.toString());

        logBuilder.setLength(0);
        final Package loaderPackage = Loader.class.getPackage();
        logBuilder.append(loaderPackage.getSpecificationTitle()).append(" version \"");
        logBuilder.append(loaderPackage.getSpecificationVersion()).append("\"\n");
        hostLogger.config(logBuilder.toString());

        logBuilder.setLength(0);
        logBuilder.append(new Date());
        logBuilder.append(", started from: ").append(System.getProperty("java.home"));
        logBuilder.append("\n");
        hostLogger.config(logBuilder.toString());

        logBuilder.setLength(0);

        final Map<String, String> env = System.getenv();
        int i = 0;
        for (String e : env.keySet()) {
            logBuilder.append("Environment variable ").append(i++).append(": ")
              .append(e).append('=').append(Encryption.maskEncryptedText(env.get(e)));
            hostLogger.config(logBuilder.toString());
            logBuilder.setLength(0);
        }

        // Command arguments are only read and logged when probing the JVM is enabled.
        if (VMManagementHelper.probeJavaVM()) {
            i = 0;
            for (final String cmdLineArg : VMManagementHelper.getVmArguments()) {
                logBuilder.append("Command argument ").append(i++).append(": ");
                // Values are split at the first '=' only and masked, so any encrypted text in a
                // value is not written to the log in clear.
                final String[] nameValue = cmdLineArg.split("=", 2);
                if (nameValue.length == 2) {
                    logBuilder.append(nameValue[0]).append('=').append(Encryption.maskEncryptedText(nameValue[1]));
                } else {
                    logBuilder.append(cmdLineArg);
                }
                hostLogger.config(logBuilder.toString());
                logBuilder.setLength(0);
            }
        } else {
            hostLogger.config("Command arguments: <disabled> (com.obnonex.ProbeJavaVM=false)");
        }

        final Enumeration keyEnum = Configuration.OBNONEX_PROPERTIES.propertyNames();
        i = 0;
        while (keyEnum.hasMoreElements()) {
            final String propertyName = (String) keyEnum.nextElement();
            logBuilder.append("Agent property ").append(i++).append(": ").append(propertyName).append('=')
              .append(Encryption.maskEncryptedText(Configuration.OBNONEX_PROPERTIES.getProperty(propertyName)))
              .append("\n");
            hostLogger.config(logBuilder.toString());
            logBuilder.setLength(0);
        }
    }

    public static PrintStream getSystemOut() {
        return stdOut;
    }

    public static PrintStream getSystemErr() {
        return stdErr;
    }
}
