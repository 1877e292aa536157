package valvirel.core.logging;

import org.apache.log4j.Appender;
import org.apache.log4j.Category;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.net.SyslogAppender;
import org.apache.log4j.spi.LoggingEvent;

import drlvm.unsafe.Inaccessible;

import java.io.IOException;
import java.util.Enumeration;

import valvirel.core.config.BuiltInSelfTest;

/**
 * Class maintains a reference to the Log4J API. An instance of this class is only loaded by {@link FileSystemLogger}
 * on demand to ensure that logging services are only available where they can be supported. It can also provide a
 * unit testing interface that the {@link FileSystemLogger} class can reference as a different implementation to
 * support testing.
 */
@Inaccessible
class Log4J {

    private static final String DAILY_ROLLING_DATE_PATTER = "'.'yyyy-MM-dd";

    /* Separate loggers for local and remote output, each with its own appender. */

    /** For logging to a local file. */
    static final SplitHeaderMessageLogger LOCAL_LOGGER = new SplitHeaderMessageLogger(Logger.getLogger("Local_" + Log4J.class));

    /** For logging to a remote syslog host. */
    static final SplitHeaderMessageLogger REMOTE_LOGGER = new SplitHeaderMessageLogger(Logger.getLogger("Remote_" + Log4J.class));

    /** Configure these loggers only once. Accessed only by the synchronised log method to avoid synchronising on the
     * loggers themselves. */
    private static boolean remoteLoggerConfigured = false;
    /**
     * Each flag is set only after its appender is attached, so a failed setup is retried on the
     * next message.
     */
    private static boolean localLoggerConfigured = false;

    /**
     * Public interface to logging.
     *
     * Method synchronised because initialisation Log4J classes reside here and this ensures that we return a complete
     * instance of the logger on each access.
     */
    synchronized public void log(LogConfig logConfig, String serviceHeader, String message) {
        try {
            LogMode logMode = logConfig.getLogMode();

            if (logMode.shouldLogRemotely()) {
                if (!remoteLoggerConfigured) {
                    // If setup throws, the flag stays false and this message is lost through the
                    // catch below.
                    remoteLoggerConfigured = AppenderFactory.setUpRemoteLogger(REMOTE_LOGGER, logConfig);
                }
                REMOTE_LOGGER.log(serviceHeader, message);
            }

            // Remote and local output are independent, so a mode can enable both and each message
            // goes to both.
            if (logMode.shouldLogLocally()) {
                if (!localLoggerConfigured) {
                    localLoggerConfigured = AppenderFactory.setUpLocalLogger(LOCAL_LOGGER, logConfig);
                }
                LOCAL_LOGGER.log(serviceHeader, message);
            }

        } catch (Exception ex) {
            // Failures never reach the caller; they surface only when the logging self-test is
            // enabled.
            BuiltInSelfTest.LOGGING.failIfEnabled(ex, "Failed to log security message.");
        }

    }

    abstract static class AppenderFactory {

        static boolean setUpRemoteLogger(SplitHeaderMessageLogger logger, LogConfig logConfig)
                throws Exception {

            final Appender handler = setUpSyslogAppender(logConfig);
            handler.setName("syslogAppender");

            logger.addAppender(handler);

            return true;
        }

        static boolean setUpLocalLogger(SplitHeaderMessageLogger logger, LogConfig logConfig)
                throws Exception {

            final Appender handler = setUpFileAppender(logConfig);
            handler.setName("fileAppender");

            logger.addAppender(handler);

            return true;
        }

        private static FileAppender setUpFileAppender(LogConfig logConfig) throws IOException {

            String fileName = logConfig.getFileName();

            FileAppender appender;

            // Only "true", in any case, enables daily rotation; any other value selects size-based
            // rolling.
            if (logConfig.getRotateDaily() != null && Boolean.parseBoolean(logConfig.getRotateDaily())) {
                appender = new DailyRollingFileAppender(new SimpleLayoutNoLevel(), fileName,
                        DAILY_ROLLING_DATE_PATTER);
            } else {
                RollingFileAppender rollingAppender = new RollingFileAppender(new SimpleLayoutNoLevel(), fileName);

                // Set max back up index.
                Integer maxBackupIndex = logConfig.getMaxBackupIndexValidOrNull();
                // When the value is invalid or absent, the appender's own default backup count
                // applies.
                if (maxBackupIndex != null) {
                    rollingAppender.setMaxBackupIndex(maxBackupIndex);
                }

                // Set max file size.
                String maxFileSize = logConfig.getMaxFileSize();
                // The size string is passed through to the appender, which parses it.
                if (maxFileSize != null) {
                    rollingAppender.setMaxFileSize(maxFileSize);
                }
                appender = rollingAppender;
            }

            return appender;
        }

        private static SyslogAppender setUpSyslogAppender(LogConfig logConfig) {
            // The appender writes the message without adding its own syslog headers.
            return new NoHeadersSyslogAppender(logConfig.getRemoteHost());
        }

    }

    /**
     * Logs events whose syslog header is carried separately from the message, as a property of the logging event,
     * so that appenders can format header and message independently.
     */
    static class SplitHeaderMessageLogger {

        /**
         * Reference to the actual Logger instance, kept instead of subclassing so that the only methods available are
         * those that we explicitly want.
         */
        private final Logger realLogger;

        SplitHeaderMessageLogger(Logger realLoggerParam) {
            realLogger = realLoggerParam;
            // The level is ALL so the logger never filters events and only appenders decide the
            // output.
            realLogger.setLevel(Level.ALL);
        }

        void addAppender(Appender newAppender) {
            realLogger.addAppender(newAppender);
        }

        /** Returns the appenders attached to the logger. **/
        Enumeration getAllAppenders() {
            return realLogger.getAllAppenders();
        }

        /**
         * @param header syslog header.
         * @param message to log.
         */
        void log(String header, String message) {
            // Category is passed as the caller class name so location information is resolved past
            // the logging wrapper.
            LoggingEvent loggingEvent = new LoggingEvent(Category.class.getName(), realLogger, Level.ALL,
                    message, null);
            // Appenders read the header from this property name, so the name must match what they
            // expect.
            loggingEvent.setProperty("Syslog Header", header);
            realLogger.callAppenders(loggingEvent);
        }
    }
}
