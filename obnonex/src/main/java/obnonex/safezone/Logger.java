/*
 * Prefixes agent log messages and sends each one to a console output and a file output under one
 * lock, from a single lazily created instance configured from raw properties. Severe errors become
 * three lines. When ShowStart is off, the innermost cause's message replaces the stack trace if it
 * has one.
 */
package obnonex.safezone;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.logging.Level;

public class Logger {
    
    static final String LINE_SEPARATOR = System.getProperty("line.separator");
    public static final String PROPERTY_DEBUG_TRANSPORT_FILE = "debug.transport.file";
    public static final String PROPERTY_OBNONEX_DEBUG_TRANSPORT_FILE = "oceanic.debug.transport.file";
    public static final String LOG_FILE_DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS Z";
    private static Logger instance;

    /**
     * Built on first use from the raw property values; later property changes do not affect the
     * existing instance.
     */
    public static Logger getInstance() {
        if (instance == null) {
            instance = new Logger(
                    Configuration.OBNONEX_PROPERTIES.getRawObnonexBooleanOrFalse("debug.mc"),
                    Configuration.OBNONEX_PROPERTIES.getRawObnonexBooleanOrFalse("ShowStart"),
                    Configuration.OBNONEX_PROPERTIES.getRawObnonexBooleanOrFalse("HideStart"),
                    Configuration.OBNONEX_PROPERTIES.getRawObnonexProperty(PROPERTY_DEBUG_TRANSPORT_FILE)
            );
        }
        return instance;
    }
    
    private final boolean isDebugMc;
    private final boolean showStart;
    private final ConsoleLoggerOutput consoleLoggerOutput;
    private final LoggerOutput fileLoggerOutput;

    private Logger(boolean isDebugMc, boolean showStart, boolean hideStart, String debugTransportFile) {
        this.isDebugMc = isDebugMc;
        this.showStart = showStart;
        this.consoleLoggerOutput = new ConsoleLoggerOutput(isDebugMc, showStart, hideStart);
        this.fileLoggerOutput = FileLoggerOutput.configure(debugTransportFile);
    }

    /**
     * Synchronized so that the console and file lines of one message are written together, not
     * interleaved with another log call.
     */
    private synchronized void log(String msg, Level level) {
        consoleLoggerOutput.println(msg, level);
        fileLoggerOutput.println(msg, level);
    }

    void severe(Throwable t) {
        if (t == null) {
            t = new UnknownError("Unknown Oceanic Error");
        }
        String msg = null;
        // The loop keeps the last message in the cause chain, so the innermost cause decides; if
        // that message is null, the full stack trace is used even when outer causes had text.
        if (!showStart) {
            for (Throwable current = t; current != null; current = current.getCause()) {
                msg = current.getMessage();
            }
        }
        // With ShowStart on, msg stays null and the whole stack trace is logged.
        if (msg == null) {
            msg = stackTrace(t);
        }
        severe(msg);
    }

    /**
     * printStackTrace includes every cause; the bytes are decoded with the platform default
     * charset.
     */
    private static String stackTrace(Throwable t) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        t.printStackTrace(new PrintStream(stream));
        return new String(stream.toByteArray());
    }

    public void severe(String errorMessage) {
        // A null message becomes an UnknownError, whose stack trace text is never null, so the
        // recursion through severe(Throwable) ends after one round.
        if (errorMessage == null) {
            severe(new UnknownError("Unknown Oceanic Error"));
            return;
        }
        log("AAMS Agent error: " + errorMessage, Level.SEVERE);
        // Every severe report is three SEVERE lines: the prefixed message, an error count and a
        // pointer to more details.
        log("1 error", Level.SEVERE);
        StringBuilder builder = new StringBuilder("See http://www.vendor.example/ for more details");
        if (!showStart) {
            builder.append(", or enable -Doceanic.ShowStart=true for more details.");
        }
        log(builder.toString(), Level.SEVERE);
    }

    public void warning(String warningMessage) {
        log("AAMS Agent warning: ".concat(warningMessage), Level.WARNING);
    }

    public void info(String infoMessage) {
        log(infoMessage, Level.INFO);
    }

    void config(String message) {
        log(message, Level.CONFIG);
    }

    public void debug(String debugMessage) {
        log("DEBUG " + debugMessage, Level.FINEST);
    }

    /**
     * One debug line per link of the cause chain, outermost first; a null message is logged as the
     * text null by string concatenation.
     */
    public void debugRootCause(Throwable t) {
        for (Throwable at = t; at != null; at = at.getCause()) {
            debug(at.getMessage());
        }
    }

    public void debugStackTrace(Throwable t) {
        log("DEBUG exception: " + t.getMessage() + "\n" + stackTrace(t), Level.FINEST);
    }

    /**
     * Logged at SEVERE, the same level as errors.
     */
    public void prompt(String promptMessage) {
        log(promptMessage, Level.SEVERE);
    }
    
    public boolean isDebugMC() {
        return isDebugMc;
    }
}
