/*
 * Holds one event as a timestamp, an agent id, positional header values and key-value extension
 * pairs, and renders them on a single log line. bufferIsFullEvent builds a fixed warning event
 * that reports the maximum size of the events buffer.
 */
package obnonex.events;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class EventInFormatV1 implements Event {
    public final long time;
    public final String agentId;
    public final Object[] headers;
    public final String[][] extensions;

    public static EventInFormatV1 bufferIsFullEvent(long time,
                                                    String agentId,
                                                    EventBufferUsage eventBufferUsage) {
        // The limit extension is the buffer's maximum size as a decimal string, so a cap of 100000
        // gives limit=100000.
        return new EventInFormatV1(
                time, agentId,
                new String[]{"ARMR", "1", "Internal", "Warning", "Medium"},
                new String[][]{
                        {"outcome", "failure"},
                        {"msg", "Too many security events generated. Some events were not send to the Portal."},
                        {"reason", "Security events buffer is full."},
                        {"limit", Integer.toString(eventBufferUsage.getMaxBufferSize())},
                });
    }

    /**
     * The arrays are stored as given and not copied, so later changes the caller makes to them
     * show up in this event.
     */
    public EventInFormatV1(long time,
                           String agentId,
                           Object[] headers,
                           String[][] extensions) {
        this.time = time;
        this.agentId = agentId;
        this.headers = headers;
        this.extensions = extensions;
    }

    @Override
    public String logMessage() {
        final StringBuffer result = new StringBuffer();
        // A new SimpleDateFormat is made on each call, so no formatter instance is shared between
        // callers. The time is printed in the default time zone, followed by its offset.
        result.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z").format(new Date(time)))
                .append(' ').append(agentId)
                .append(' ').append("headers: ");
        for (Object header : headers) {
            result.append(header).append(' ');
        }
        result.append("extensions: ");
        // Each extension needs at least two entries, key then value. Extra entries are ignored,
        // and a shorter one throws ArrayIndexOutOfBoundsException. Each pair ends with a space, as
        // in "outcome=failure ".
        for (String[] extension : extensions) {
            result.append(extension[0]).append('=').append(extension[1]).append(' ');
        }
        return result.toString();
    }
}
