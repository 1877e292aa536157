package valvirel.core.logging;

import drlvm.unsafe.Inaccessible;

import valvirel.core.utils.StringUtils;

/**
 * Logs messages in a CEF format to the file system as configured.
 */
@Inaccessible
public class FileSystemLogger {

    private static final char CONTROL_REPLACEMENT = '_';
    private static final String NEW_LINE_REPLACEMENT_UNIX = "\\n";
    private static final String NEW_LINE_REPLACEMENT_DOS = "\\r\\n";
    private static final String TAB_REPLACEMENT = "\\t";

    /**
     *  Accessor must be synchronized to ensure completion when different threads attempt to initialise configuration at
     *  different times, or during logging.
     */
    private static LogConfig logConfig;
    private static Log4J logger;
    private static boolean loadedLog4J;

    /**
     * Initialises the log configuration. Accessor must be synchronized for reliability.
     */
    public static synchronized void initialiseLogConfig() {
        // This may set null when properties are missing or invalid, and log() then drops every
        // message.
        logConfig = LogConfig.chooseLogConfig();
    }

    private static Log4J getLog4J() {

        // The flag is set before the attempt so a failed load is not retried; logger then stays
        // null and logging is disabled.
        if(!loadedLog4J) {

            loadedLog4J = true;

            try {
                // Initialise this on demand since the Log4J classes may not be available.
                logger = new Log4J();
            } catch (Throwable ex) {
                // Logging stays disabled if Log4J cannot be loaded.
            }
        }

        return logger;
    }

    /**
     * Override for MC unit testing of the core to avoid dependence upon real loggers.
     */
    public static void setMockLogger(Log4J log4JReplacement, LogConfig configReplacement) {
        // This marks Log4J as loaded so getLog4J never tries to build the real one over the
        // replacement.
        logConfig = configReplacement;
        loadedLog4J = true;
        logger = log4JReplacement;
    }

    /**
     * Formats and logs security messages in the supplied {@code header} and {@code message} to different log files
     * based on valvirel settings.
     *
     * Concurrency control: Access synchronised to allow configuration to be created from other threads.
     */
    static synchronized void log(String header, String message) {
        // Messages are silently skipped until a valid configuration exists.
        if (logConfig != null) {
            Log4J log4J = getLog4J();
            if (log4J != null) {
                log4J.log(logConfig, header, sanitize(message));
            }
        }
    }

    /**
     * Replaces new line and tab characters with &lt;backslash&gt;r&lt;backslash&gt;n, &lt;backslash&gt;n, and
     * &lt;backslash&gt;t. This avoids potential log forging by controlled input.
     * Input can still contain control characters, so we replace them with an ASCII printable character. Null parameter
     * results in null being returned to indicate input text is not specified (null is different from having a value of
     * the empty string).
     *
     * @return the text after replacing new line and tab characters with &lt;backslash&gt;r&lt;backslash&gt;n,
     *         &lt;backslash&gt;n, and &lt;backslash&gt;t, and remaining control characters with an ASCII printable
     *         character.
     */
    static String sanitize(String text) {
        if (text == null) {
            return null;
        } else {
            // Replace "\r\n", "\n", "\t" with a literal string.
            String escaped = text.replace("\r\n", NEW_LINE_REPLACEMENT_DOS)
                    .replace("\n", NEW_LINE_REPLACEMENT_UNIX)
                    .replace("\t", TAB_REPLACEMENT);

            // "\r\n" is replaced before "\n" so a DOS newline becomes one escape rather than a
            // stray "\r"; a lone "\r" is still a control character and becomes '_', e.g.
            // "a\r\nb\tc\rd" gives "a\\r\\nb\\tc_d".
            if (StringUtils.containsCntrlCharacters(escaped)) {
                // Replace non-escaped control characters with a visible character (underscore).
                return StringUtils.replaceCntrlCharacters(escaped, CONTROL_REPLACEMENT);
            } else {
                return escaped;
            }
        }
    }

}
