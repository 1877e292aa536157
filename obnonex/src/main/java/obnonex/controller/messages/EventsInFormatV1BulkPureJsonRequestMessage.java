/*
 * Serialises a collection of V1 events as one JSON array, converting each through
 * EventInFormatV1Json on every toString call; getBytes sends that text with the JSON media type.
 */
package obnonex.controller.messages;

import java.util.Collection;

import obnonex.connectivity.MediaType;
import obnonex.events.EventInFormatV1;

/**
 * Security Event request message for Management Console.
 *
 * Supports only V1.
 *
 */
public final class EventsInFormatV1BulkPureJsonRequestMessage implements SerializableToByteArray {

    /**
     * Stored by reference, so changes made to the collection afterwards show up in the next
     * serialisation.
     */
    private final Collection<EventInFormatV1> events;

    public EventsInFormatV1BulkPureJsonRequestMessage(Collection<EventInFormatV1> events) {
        this.events = events;
    }

    @Override
    public MediaType getMediaType() {
        return MediaType.APPLICATION_JSON;
    }

    @Override
    public String toString() {
        StringBuilder content = new StringBuilder(events.size() * 150); // 150 char is average [estimated] length of an @Event
        content.append('[');
        // Empty before the first event and a comma after it, so two events give [a,b] and no
        // events give [].
        String eventSeparator = "";
        for(EventInFormatV1 event : events) {
            content.append(eventSeparator).append(new EventInFormatV1Json(event).toJSONString());
            eventSeparator = ",";
        }
        content.append(']');

        return content.toString();
    }

    public byte[] getBytes() {
        return toString().getBytes();
    }
}
