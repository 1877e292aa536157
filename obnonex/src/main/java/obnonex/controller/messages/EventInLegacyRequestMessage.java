/*
 * Wraps a legacy event as a three-field JSON request (nodeId, triggeredDate, message), formatting
 * the date text once in the constructor; getTime supplies the epoch that
 * ElasticsearchBulkRequestMessage uses to pick the daily index.
 */
package obnonex.controller.messages;

import org.json.simple.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

import obnonex.events.EventInLegacyFormat;

/**
 * This is an old-style security @Event in JSON form. Condensed into 3 main fields.
 *
 */
public final class EventInLegacyRequestMessage extends EventRequestMessage {
    private final Long nodeId;
    private final long time;
    private final String triggeredDate;
    private final String message;

    /**
     * @param nodeId formatted as a Long
     */
    public EventInLegacyRequestMessage(String nodeId, EventInLegacyFormat event) {
        // The node id string must parse as a long, otherwise Long.parseLong throws
        // NumberFormatException and no message is built.
        this.nodeId = Long.parseLong(nodeId);
        this.time = event.time;
        // Has to follow the time assignment, since the formatter reads the time field.
        this.triggeredDate = formatTimeAsDateTimeText();
        this.message = event.message;
    }

    private String formatTimeAsDateTimeText() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z").format(new Date(time));
    }

    @SuppressWarnings("unchecked")
    @Override
    public String toJSONString() {
        JSONObject json = new JSONObject();

        json.put("nodeId", nodeId);
        json.put("triggeredDate", triggeredDate);
        json.put("message", message);

        return json.toJSONString();
    }

    @Override
    long getTime() { return time; }
}
