package obnonex.controller.messages;

import org.json.simple.JSONAware;

/**
 * Security Event request message.
 *
 * Supports both Legacy and V1 object formats
 *
 */
public abstract class EventRequestMessage extends RequestMessage implements JSONAware, SerializableToByteArray {

    /**
     * Epoch milliseconds; picks the daily bulk index name.
     */
    abstract long getTime();

}
