package obnonex.controller.messages;

import org.json.simple.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import obnonex.events.EventInFormatV1;

/**
 * This is a V1 format security @Event in JSON form. Various properties as defined in the V1 specification.
 *
 * Properties are NOT changed or added to / from the @Event.
 *
 */
public final class EventInFormatV1Json extends EventRequestMessage {
    private final long time;
    private final EventInFormatV1 securityEvent;

    /**
     * @param securityEvent NOTE Reference to original object Event to avoid duplication of data
     */
    public EventInFormatV1Json(EventInFormatV1 securityEvent) {
        // Only the time is copied. The event is held by reference, so its other fields are read
        // when serialised.
        this.time = securityEvent.time;
        this.securityEvent = securityEvent;
    }

    @SuppressWarnings("unchecked")
    @Override
    public String toJSONString() {
        JSONObject json = new JSONObject();

        json.put("eventVersion", "1");
        json.put("triggeredDate", formatTimeAsDateTimeText(time));
        json.put("nodeId", securityEvent.agentId);
        // headers needs at least five entries in the order mod, version, rule, event type,
        // severity. Fewer throws ArrayIndexOutOfBoundsException.
        json.put("mod", securityEvent.headers[0]);
        json.put("modVersion", securityEvent.headers[1]);
        json.put("rule", securityEvent.headers[2]);
        json.put("eventType", securityEvent.headers[3]);
        json.put("severity", securityEvent.headers[4]);

        HashMap extensions = new HashMap(securityEvent.extensions.length);
        // Each extension is a name/value pair; a repeated name keeps the last value.
        for(String[] extensionParts : securityEvent.extensions) {
            extensions.put(extensionParts[0], extensionParts[1]); // key (name), value
        }
        json.put("metadata", extensions);
        return json.toJSONString();
    }

    /**
     * @param epoch UTC
     */
    private static String formatTimeAsDateTimeText(long epoch) {
        // New formatter per call as SimpleDateFormat is not thread safe.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z").format(new Date(epoch));
    }

    @Override
    long getTime() { return time; }
}
