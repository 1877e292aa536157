/*
 * Response type for the V1 bulk JSON event request; its body is not read, so set does nothing.
 */
package obnonex.controller.messages;

import org.json.simple.JSONObject;

public class EventsInFormatV1BulkPureJsonResponseMessage extends ResponseMessage {

    public EventsInFormatV1BulkPureJsonResponseMessage() {
        super();
    }

    @Override
    public void set(JSONObject json) {
        // EMPTY nothing returned
    }
}
