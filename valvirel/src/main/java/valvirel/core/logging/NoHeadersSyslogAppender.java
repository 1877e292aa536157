/*
 * A log4j syslog appender that writes each event's "Syslog Header" property followed by its
 * message, with no layout. Hosts starting with "tcp:" go through TCPSyslogWriter; any other host
 * uses log4j's UDP SyslogWriter, and messages over 1024 bytes are split into several lines. Writes
 * go through a QuietWriter, which passes write errors to the appender's error handler instead of
 * throwing.
 */
package valvirel.core.logging;

import org.apache.log4j.helpers.QuietWriter;
import org.apache.log4j.helpers.SyslogWriter;
import org.apache.log4j.net.SyslogAppender;
import org.apache.log4j.spi.LoggingEvent;

import java.io.IOException;
import java.io.Writer;

import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;

class NoHeadersSyslogAppender extends SyslogAppender {

    private final QuietWriter quietWriter;

    private final boolean isUDP;

    private static final int MAX_MESSAGE_SIZE = 1024;

    NoHeadersSyslogAppender(final String syslogHost) {
        final Writer sw;

        // The "tcp:" prefix is left in the string that is passed to TCPSyslogWriter.
        if (syslogHost.startsWith("tcp:")) {
            sw = new TCPSyslogWriter(syslogHost);
            isUDP = false;
        } else {
            sw = new SyslogWriter(syslogHost);
            isUDP = true;
            // log4j's own writer understands only UDP hosts
            setSyslogHost(syslogHost);
        }

        quietWriter = new QuietWriter(sw, errorHandler);
    }

    @Override
    public void close() {

        // Closing twice is harmless; the first call marks the appender closed so later appends are
        // dropped.
        if (closed) {
            return;
        }

        this.closed = true;

        try {
            quietWriter.close();
        } catch (IOException e) {
            VMLog.warn(LogCategory.LOGGING, "unable to close Syslog appender writer");
            VMLog.warn(LogCategory.LOGGING, e);
        }
    }

    @Override
    public boolean requiresLayout() {
        return false;
    }

    @Override
    public void append(final LoggingEvent event) {

        if (closed) {
            return;
        }

        final String syslogFacility = event.getProperty("Syslog Header");
        // String.valueOf turns a null message into the text "null".
        final String bsdHeaderStub = String.valueOf(event.getMessage());

        // some messages are longer than allowed packet size
        if (isUDP) {
            splitPacket(syslogFacility, bsdHeaderStub);
        } else {
            quietWriter.write(syslogFacility + bsdHeaderStub + "\n");
        }
    }

    private void splitPacket(final String syslogFacility, final String bsdHeaderStub) {

        final int MSG_END_SIZE = 3;
        final int EOL_SIZE = 1;

        // Sizes are in bytes using the platform default charset, not in chars.
        final byte[] arr = syslogFacility.getBytes();

        final int sizeOfHeader = arr.length;
        final int payloadLength = bsdHeaderStub.getBytes().length;

        final int messageSize = sizeOfHeader + payloadLength;

        // The limit compares header plus payload only; the newline is not counted in this check.
        if (messageSize <= MAX_MESSAGE_SIZE) {
            quietWriter.write(syslogFacility + bsdHeaderStub + "\n");
            return;
        }

        // Room is reserved for the "..." marker and the newline; with a 100-byte header, 1024 -
        // 100 - 3 - 1 = 920 bytes are left for text.
        final int messageAllowance = MAX_MESSAGE_SIZE - sizeOfHeader - MSG_END_SIZE - EOL_SIZE;

        // the split index is counted in chars: as many as fit in the allowance of bytes
        int endIndex = Math.min(messageAllowance, bsdHeaderStub.length());
        // Multi-byte characters can make the byte length exceed the char count, so the cut point
        // is moved back one char at a time until the piece fits.
        while (bsdHeaderStub.substring(0, endIndex).getBytes().length > messageAllowance) {
            endIndex--;
        }

        final String msgPart1 = bsdHeaderStub.substring(0, endIndex) + "...";

        // The first piece plus "..." now fits, so this call writes it at once; the header is
        // repeated on every piece.
        splitPacket(syslogFacility, msgPart1);

        final String msgPart2 = "..." + bsdHeaderStub.substring(endIndex);

        // The rest, marked with a leading "...", is split again for as long as it is still too
        // long.
        splitPacket(syslogFacility, msgPart2);
    }
}
