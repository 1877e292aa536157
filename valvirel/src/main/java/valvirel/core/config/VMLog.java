/*
 * Configures a static debug logger once, when the class loads. The static block reads system
 * properties and flags to choose a log file name, a severity threshold, the enabled categories and
 * a destination stream. Every public debug/info/warn/error overload goes through logGeneric or
 * logGenericWithTrace into writeOut, which filters by level and category and prints one
 * timestamped line. Throwables then print their stack trace through LOG_STREAM, an adapter that
 * forwards bytes to LOG. LOG is null outside debug builds or when the file cannot be opened, and
 * then every write is dropped.
 */
package valvirel.core.config;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Set;

import valvirel.core.utils.ReflectionUtils;
import valvirel.core.utils.StringUtils;

public final class VMLog {
	public static final PrintStream LOG;

	/**
	 * Declaration order is the severity order used by isLogLevelEnabled, from ERROR lowest to
	 * DEBUG highest; reordering constants changes which messages pass.
	 */
	public enum LogLevel {
		@Deprecated
		ERROR, @Deprecated
		WARN,
		INFO,
		DEBUG;

		/**
		 * Unknown names fall back to INFO. Only IllegalArgumentException is caught, so a null name
		 * throws NullPointerException from toUpperCase.
		 */
		static LogLevel fromString(String level) {
			try {
				return valueOf(level.toUpperCase());
			}
			catch (IllegalArgumentException e) {
				return INFO;
			}
		}
	}

	/**
	 * Initialized before the static block assigns LOG. It reads LOG on every write, so it follows
	 * the destination chosen later and discards output while LOG is null.
	 */
	private static final PrintStream LOG_STREAM = new PrintStream(new LogStream());
	static final Set<LogCategory> LOG_CATEGORIES;
	public static final long START_TIME;
	private static final boolean ASSERTIONS_ENABLED;
	static final LogLevel LOG_LEVEL;

	/**
	 * SimpleDateFormat keeps mutable state, so writeOut formats under a lock on this instance.
	 */
	private static final DateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS");
	/**
	 * Null when no log property is set, which makes parseLogDestination fall back to stderr.
	 */
	private static String LOG_FILE_NAME;
	private static final int NUMBER_OF_CALLERS_TO_PRINT;

	static {
		// The order matters: LOG_FILE_NAME must be settled here before parseLogDestination reads
		// it further down.
		String logFileName = System.getProperty("oceanic.debug.log");
		if (logFileName != null) {
			// Enabling 'oceanic.debug.log' also enables verbose stack
			// traces
			System.setProperty("oceanic.VerboseStackTrace", "true");
			Flag.setSystemPropertyIfNull("valvirel.host.preprocessors.debug", "true");
			// Treat log file name as an output directory name, if it
			// points to an existing directory
			File n = new File(logFileName);
			// An existing directory gets a generated file name inside it, shaped like
			// "vm_ts<stamp>_pid<pid>.log". Any other value, including a path that does not exist
			// yet, is used as the file path itself.
			if (n.exists() && n.isDirectory()) {
				File f = new File(logFileName,
						"vm_ts" + getLogTimeStamp() + "_pid" + getPID() + ".log");
				LOG_FILE_NAME = f.getAbsolutePath();
			} else {
				LOG_FILE_NAME = logFileName;
			}
		} else {
			LOG_FILE_NAME = null;
		}

		START_TIME = System.currentTimeMillis();
		ASSERTIONS_ENABLED = parseAssertionsEnabled();
		// Reads through Flag rather than System.getProperty, so the level follows whatever default
		// Flag supplies when the property is absent.
		LOG_LEVEL = LogLevel.fromString(Flag.getValue("oceanic.debug.log_level"));
		LOG_CATEGORIES = LogCategory.parseFromCsv(System.getProperty("oceanic.debug.log_category"));
		// Assigned after LOG_FILE_NAME, LOG_LEVEL and LOG_CATEGORIES, so by the time LOG is
		// non-null the filters writeOut needs are already set.
		LOG = parseLogDestination();
		NUMBER_OF_CALLERS_TO_PRINT = Flag.getInteger("oceanic.debug.log.callers");
	}

	/**
	 * Loads the class without running its static initializers, using the bootstrap loader (null).
	 * It reads a static long field reflectively and uses the current time if the class or field is
	 * missing or inaccessible.
	 */
	private static long getLogTimeStamp() {
		try {
			Class<?> configurationClass = Class.forName("obnonex.safezone.Configuration", false, null);
			Field field = ReflectionUtils.getDeclaredFieldUnsafe(configurationClass, "AGENT_BOOT_TIME_STAMP");
			return field.getLong(null);
		}
		catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
			return System.currentTimeMillis();
		}
	}

	private static String getPID() {
		// The runtime name is commonly "pid@host". For "1234@host" this returns "1234", and a name
		// without '@' is returned whole.
		String runtimeName = ManagementFactory.getRuntimeMXBean().getName();

		if (runtimeName.contains("@")) {
			return runtimeName.split("@")[0];
		}

		return runtimeName;
	}

	private static boolean parseAssertionsEnabled() {
		// An explicit user setting wins; otherwise assertions follow the build type.
		if (Flag.isSpecifiedByUser("oceanic.debug.enable_asserts")) {
			return Boolean.parseBoolean(Flag.getValue("oceanic.debug.enable_asserts"));
		}
		return BuildInfo.isDebugBuild();
	}

	private static PrintStream parseLogDestination() {
		// Non-debug builds get a null stream, which turns off all logging output.
		if (!BuildInfo.isDebugBuild()) {
			return null;
		}

		String logDestination = LOG_FILE_NAME;
		if (logDestination == null || logDestination.length() == 0) {
			logDestination = "stderr";
		}

		if (logDestination.equalsIgnoreCase("stdout") || logDestination.equalsIgnoreCase("stderr")) {
			// Opens "/dev/stdout" or "/dev/stderr" in append mode. If that fails, it falls back to
			// the matching System stream.
			String linuxDev = "/dev/" + logDestination;
			try {
				return new PrintStream(new FileOutputStream(linuxDev, true));
			}
			catch (FileNotFoundException e) {
				System.err.println("Cannot open '" + linuxDev + "' for writing, permission denied.");
				System.err.println("Using 'System." + logDestination.substring(4) + "' instead");
				if (logDestination.equalsIgnoreCase("stdout")) {
					return System.out;
				} else {
					return System.err;
				}
			}
		} else if (logDestination.equals("oceanic.RunSelfTests")) {
			return new PrintStream(new SelfTestOutputStream());
		} else {
			try {
				// Appends to the named file. If the file cannot be opened, the result is null and
				// logging stays off.
				return new PrintStream(new FileOutputStream(logDestination, true));
			}
			catch (FileNotFoundException e) {
				System.err.println("Cannot open '" + logDestination + "' for writing, permission denied.");
				return null;
			}
		}
	}

	/**
	 * A sink whose methods all do nothing, so writes, flushes and closes never fail or produce
	 * output.
	 */
	private final static class SelfTestOutputStream extends OutputStream {
		@Override
		public void write(int b) throws IOException {
		}

		@Override
		public void write(byte[] b) throws IOException {
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
		}

		@Override
		public void flush() throws IOException {
		}

		@Override
		public void close() throws IOException {
		}
	}

	public static boolean isDebugBuild() {
		return BuildInfo.isDebugBuild();
	}

	public static boolean isDebugBuild(String feature) {
		// Boolean.getBoolean is true only if a system property named by feature equals "true",
		// ignoring case.
		return isDebugBuild() && Boolean.getBoolean(feature);
	}

	private static boolean isLogLevelEnabled(LogLevel severity) {
		return LOG_LEVEL.compareTo(severity) >= 0;
	}

	/**
	 * A message is written only when LOG exists, the severity passes the level threshold and the
	 * category is in the enabled set. The return value tells the Throwable variants whether to
	 * print the trace. A DEBUG message in category DUMP_STACK is tagged "[DEBUG.DUMP_STACK]", and
	 * a null category gets the tag "DEBUG_".
	 */
	private static boolean writeOut(LogLevel severity, LogCategory category, Object message) {
		if (LOG != null && isLogLevelEnabled(severity) && LOG_CATEGORIES.contains(category)) {
			String fromString = severity.toString() + (category == null ? "_" : ("." + category.name()));
			String timeStamp;
			synchronized (TIMESTAMP_FORMAT) {
				timeStamp = TIMESTAMP_FORMAT.format(Calendar.getInstance().getTime());
			}
			LOG.println(String.format("%s: [%s] %s", timeStamp, fromString, message));
			return true;
		}
		return false;
	}

	/**
	 * The caller frames are appended to the same line after the message, separated by ", ".
	 */
	private static void logGenericWithTrace(LogLevel severity, LogCategory category, String[] callers,
			String message) {
		String padding = " <CALLERS: ";
		writeOut(severity, category, message + padding + StringUtils.join(callers, ", ") + ">");
	}

	private static void logGeneric(LogLevel severity, LogCategory category, String message) {
		writeOut(severity, category, message);
	}

	private static void logGenericWithTrace(LogLevel severity, LogCategory category, String[] callers,
			Throwable message) {
		String padding = "<CALLERS: ";
		// Prints the callers as a header line, then the trace under the LOG_STREAM lock so that
		// lines from threads holding the same lock do not interleave.
		if (writeOut(severity, category, padding + StringUtils.join(callers, ", ") + ">, stack trace:")) {
			synchronized (LOG_STREAM) {
				message.printStackTrace(LOG_STREAM);
				LOG_STREAM.flush();
			}
		}
	}

	private static void logGeneric(LogLevel severity, LogCategory category, Throwable message) {
		if (writeOut(severity, category, "stack trace:")) {
			synchronized (LOG_STREAM) {
				message.printStackTrace(LOG_STREAM);
				LOG_STREAM.flush();
			}
		}
	}

	public static void debugWithTrace(LogCategory category, Throwable message) {
		debug(category, message, true);
	}

	public static void debugWithTrace(LogCategory category, String message) {
		debug(category, message, true);
	}

	public static void debug(LogCategory category, Throwable message) {
		debug(category, message, false);
	}

	public static void debug(LogCategory category, String message) {
		debug(category, message, false);
	}

	public static void debug(LogCategory category, String message, boolean withTrace) {
		if (withTrace) {
			// The caller frames are collected before writeOut filters, so the stack walk happens
			// even when the message is dropped.
			logGenericWithTrace(LogLevel.DEBUG, category, getCallerClasses(), message);
		} else {
			logGeneric(LogLevel.DEBUG, category, message);
		}
	}

	public static void debug(LogCategory category, Throwable message, boolean withTrace) {
		if (withTrace) {
			logGenericWithTrace(LogLevel.DEBUG, category, getCallerClasses(), message);
		} else {
			logGeneric(LogLevel.DEBUG, category, message);
		}
	}

	public static void infoWithTrace(LogCategory category, String message) {
		info(category, message, true);
	}

	public static void info(LogCategory category, Throwable message) {
		info(category, message, false);
	}

	public static void info(LogCategory category, String message) {
		info(category, message, false);
	}

	public static void info(LogCategory category, String message, boolean withTrace) {
		if (withTrace) {
			logGenericWithTrace(LogLevel.INFO, category, getCallerClasses(), message);
		} else {
			logGeneric(LogLevel.INFO, category, message);
		}
	}

	public static void info(LogCategory category, Throwable message, boolean withTrace) {
		if (withTrace) {
			logGenericWithTrace(LogLevel.INFO, category, getCallerClasses(), message);
		} else {
			logGeneric(LogLevel.INFO, category, message);
		}
	}

	@Deprecated
	public static void warn(LogCategory category, Throwable message) {
		warn(category, message, false);
	}

	@Deprecated
	public static void warn(LogCategory category, String message) {
		warn(category, message, false);
	}

	/**
	 * Writes two separate entries: the message line first, then the exception with its stack
	 * trace.
	 */
	@Deprecated
	public static void warn(LogCategory category, String message, Throwable ex) {
		warn(category, message, false);
		warn(category, ex, false);
	}

	public static void warn(LogCategory category, String message, boolean withTrace) {
		if (withTrace) {
			logGenericWithTrace(LogLevel.WARN, category, getCallerClasses(), message);
		} else {
			logGeneric(LogLevel.WARN, category, message);
		}
	}

	public static void warn(LogCategory category, Throwable message, boolean withTrace) {
		if (withTrace) {
			logGenericWithTrace(LogLevel.WARN, category, getCallerClasses(), message);
		} else {
			logGeneric(LogLevel.WARN, category, message);
		}
	}

	@Deprecated
	public static void errorWithTrace(LogCategory category, String message) {
		error(category, message, true);
	}

	@Deprecated
	public static void errorWithTrace(LogCategory category, Throwable message) {
		error(category, message, true);
	}

	@Deprecated
	public static void errorWithTrace(LogCategory category, String message, Throwable ex) {
		// Only the message carries the caller list; the exception is logged afterwards without
		// one.
		error(category, message, true);
		error(category, ex, false);
	}

	@Deprecated
	public static void error(LogCategory category, Throwable message) {
		error(category, message, false);
	}

	@Deprecated
	public static void error(LogCategory category, String message) {
		error(category, message, false);
	}

	@Deprecated
	public static void error(LogCategory category, String message, Throwable ex) {
		error(category, message, false);
		error(category, ex, false);
	}

	public static void error(LogCategory category, String message, boolean withTrace) {
		if (withTrace) {
			logGenericWithTrace(LogLevel.ERROR, category, getCallerClasses(), message);
		} else {
			logGeneric(LogLevel.ERROR, category, message);
		}
	}

	public static void error(LogCategory category, Throwable message, boolean withTrace) {
		if (withTrace) {
			logGenericWithTrace(LogLevel.ERROR, category, getCallerClasses(), message);
		} else {
			logGeneric(LogLevel.ERROR, category, message);
		}
	}

	private static String[] getCallerClasses() {
		return getCallerClass(NUMBER_OF_CALLERS_TO_PRINT);
	}

	/**
	 * Starts at index 1 to skip the frame for getStackTrace itself. It skips any frame whose text
	 * starts with this class's name, which also covers its nested classes, and keeps up to
	 * numberOfCallers frames. If fewer are found, the array still has numberOfCallers slots:
	 * asking for 3 and finding 2 gives [a, b, null].
	 */
	private static String[] getCallerClass(int numberOfCallers) {
		StackTraceElement[] s = Thread.currentThread().getStackTrace();

		if (s == null) {
			return new String[] { "<trace unavailable>" };
		}

		int k = numberOfCallers;
		ArrayList<String> r = new ArrayList<String>();
		for (int level = 1; level < s.length && k > 0; level++) {
			String line = s[level].toString();
			if (!line.startsWith(VMLog.class.getName())) {
				r.add(line);
				k--;
			}
		}
		return r.toArray(new String[numberOfCallers]);
	}

	/**
	 * Logs at ERROR with the caller list and prints the trace. It then rethrows only when
	 * assertions are enabled; otherwise the caller continues.
	 */
	private static void propagateAssertionFailure(LogCategory category, String[] callers, AssertionError e) {
		writeOut(LogLevel.ERROR, category, "<CALLERS: " + StringUtils.join(callers, ", ") + ">, stack trace:");
		synchronized (LOG_STREAM) {
			e.printStackTrace(LOG_STREAM);
			LOG_STREAM.flush();
		}
		if (ASSERTIONS_ENABLED) {
			throw e;
		}
	}

	@Deprecated
	public static void __assert(boolean condition, Throwable fail) {
		if (condition) {
			return;
		}
		AssertionError e;
		// An existing AssertionError is reused as is; any other Throwable becomes the cause of a
		// new one.
		if (fail instanceof AssertionError) {
			e = (AssertionError) fail;
		} else {
			e = new AssertionError(fail);
		}
		propagateAssertionFailure(LogCategory.CLASS_ASSERT, getCallerClasses(), e);
	}

	@Deprecated
	public static void __assert(boolean condition, String message) {
		if (condition) {
			return;
		}
		propagateAssertionFailure(LogCategory.CLASS_ASSERT, getCallerClasses(), new AssertionError(message));
	}

	public static void dumpStack(String message) {
		// Returns early so no Throwable is created when DEBUG is off.
		if (!isLogLevelEnabled(LogLevel.DEBUG)) {
			return;
		}
		writeOut(LogLevel.DEBUG, LogCategory.DUMP_STACK, " " + message);
		new Throwable("[DUMP_STACK]").printStackTrace(LOG_STREAM);
	}

	/**
	 * Adapts byte writes to LOG so that printStackTrace can target a fixed PrintStream created
	 * before LOG is known.
	 */
	private static class LogStream extends OutputStream {
		@Override
		public void write(int b) {
			byte[] buf = new byte[1];
			// Keeps only the low 8 bits, as OutputStream.write(int) requires, and sends the byte
			// through the array path.
			buf[0] = (byte) (b & 0xFF);
			write(buf, 0, 1);
		}

		@Override
		public void write(byte[] b) {
			write(b, 0, b.length);
		}

		@Override
		public void write(byte[] b, int off, int len) {
			if (LOG == null) {
				return;
			}
			LOG.write(b, off, len);
		}

		@Override
		public void flush() throws IOException {
			if (LOG == null) {
				return;
			}
			LOG.flush();
		}
	}
}
