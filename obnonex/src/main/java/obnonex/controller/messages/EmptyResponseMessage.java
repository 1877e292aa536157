package obnonex.controller.messages;

import org.json.simple.JSONObject;

/**
 * For responses whose body is ignored.
 *
 * @see ResponseMessage
 */
public final class EmptyResponseMessage extends ResponseMessage {
    /**
     * Holds no state of its own beyond what ResponseMessage keeps.
     */
    public EmptyResponseMessage() {
        super();
    }

    @Override
    public void set(JSONObject json) {
        // Empty - body is ignored
    }
}
