/*
 * Turns CEF events into text and writes them through FileSystemLogger, each line preceded by a
 * syslog header built at send time. sendEventToAllServices also passes the event to
 * ManagementConsoleLogger, in both its text and structured forms, when the controller flag is set;
 * sendEventToLocalServices skips that step. The controller flag is read once, when the class is
 * initialised.
 */
package valvirel.core.logging;

import java.util.Date;
import java.util.Locale;

import valvirel.core.config.Flag;
import valvirel.core.recompiler.OSInfo;

public final class LogService {

    private static final ConcurrentDateFormat SYSLOG_DATE_FORMATTER = new ConcurrentDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

    static final ConcurrentDateFormat CEF_DATE_FORMATTER = new ConcurrentDateFormat("MMM dd yyyy HH:mm:ss.SSS Z", Locale.US);

    private static final int SYSLOG_FORMAT_VERSION = 1;
    private static final int DEFAULT_BUFFER_SIZE = 1000;

    /**
     * Read once at class load, so later changes to the flag have no effect.
     */
    private static final boolean IS_CONTROLLER_PRESENT = Flag.getBoolean("oceanic.ControllerPresent");

    /**
     * Changes the formatter's offset to syslog form: "+0000" or "-0000" becomes "Z", and "+0530"
     * becomes "+05:30". For negative offsets, lastIndexOf("-") finds the offset sign because it
     * comes after the dashes in the date.
     */
    static String getSyslogFormattedDate(Date date) {

        final StringBuilder timestampBuilder = new StringBuilder(SYSLOG_DATE_FORMATTER.format(date));

        int pos;

        if ((pos = timestampBuilder.lastIndexOf("+0000")) != -1 || (pos = timestampBuilder.lastIndexOf("-0000")) != -1) {

            // zero timezone offset is written as 'Z'
            timestampBuilder.replace(pos, pos + 5, "Z");
        } else if ((pos = timestampBuilder.lastIndexOf("+")) != -1 || (pos = timestampBuilder.lastIndexOf("-")) != -1) {

            // pos + 3 skips the sign and the two hour digits.
            timestampBuilder.insert(pos + 3, ":"); // insert colon e.g. +08:00
        }

        return timestampBuilder.toString();
    }

    private static String createSyslogPrefix(final int severity) {
        // Builds the header fields in order: priority in angle brackets, version, timestamp, host
        // name or "-", app name, process id, and "-" for both the message id and structured data,
        // each followed by a space.
        return new StringBuilder(DEFAULT_BUFFER_SIZE)
                .append("<" + severity + ">")
                .append(SYSLOG_FORMAT_VERSION) // VERSION
                .append(' ') // SP
                .append(getSyslogFormattedDate(new Date())) // TIMESTAMP
                .append(' ') // SP
                .append(OSInfo.isUnknownHostName() ? '-' : OSInfo.getHostName()) // HOSTNAME, dash if unknown
                .append(' ') // SP
                .append("java") // APP-NAME
                .append(' ') // SP
                .append(OSInfo.getProcessID()) // PROCID
                .append(' ') // SP
                .append('-') // MSGID
                .append(' ') // SP
                .append('-') // SD i.e. no structured data
                .append(' ') // SP
                .toString()
        ;
    }

    static void sendEventToAllServices(final CefEvent event) {
        // The text is built once and reused for every destination.
        String message = event.write(DEFAULT_BUFFER_SIZE).toString();

        // Send event to the other services
        if (IS_CONTROLLER_PRESENT) {
            ManagementConsoleLogger.getInstance().triggerSecurityEvent(message);
            ManagementConsoleLogger.getInstance().triggerSecurityEventV1(event.getAgentId(), event.getHeaderProperties(),
                    event.getMcExtensions());
        }

        FileSystemLogger.log(createSyslogPrefix(event.getSyslogPriority()), message);
    }

    /**
     * Writes to the local file system only, without the management console.
     */
    public static void sendEventToLocalServices(final CefEvent event) {
        String message = event.write(DEFAULT_BUFFER_SIZE).toString();

        FileSystemLogger.log(createSyslogPrefix(event.getSyslogPriority()), message);
    }

}
