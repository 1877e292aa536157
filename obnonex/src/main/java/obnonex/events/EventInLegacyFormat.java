/*
 * Wraps a timestamp and an optional free-text message as an event. Its log line is the formatted
 * time followed by the message.
 */
package obnonex.events;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class EventInLegacyFormat implements Event {
    public final long time;
    public final String message;

    public EventInLegacyFormat(long time, String message) {
        this.time = time;
        this.message = message;
    }

    @Override
    public String logMessage() {
        final StringBuffer result = new StringBuffer();

        result.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z").format(new Date(time)));

        // A null message yields the timestamp alone, with no trailing space.
        if (message != null) {
            result.append(' ').append(message);
        }

        return result.toString();
    }
}
