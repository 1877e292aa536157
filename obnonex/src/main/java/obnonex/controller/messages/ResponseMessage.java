package obnonex.controller.messages;

import org.json.simple.JSONObject;

/**
 * Base class for response messages. The HTTP response code is 200 unless a transporter records
 * another one.
 */
public abstract class ResponseMessage {

    /**
     * Starts at 200, so a response whose code is never recorded counts as OK.
     */
    protected int connectionResponseCode = 200;

    public ResponseMessage() {
    }

    public void setConnectionResponseCode(final int connectionResponseCode) {
        this.connectionResponseCode = connectionResponseCode;
    }

    public boolean isOK() {
        // Only exactly 200 is OK. 201 or 204, for example, count as not OK.
        return connectionResponseCode == 200;
    }

    /**
     * Takes the values of the JSON response body.
     */
    public abstract void set(JSONObject json);

    /**
     * For logging - *not* used for comms.
     */
    @Override
    public String toString() {
        return "connectionResponseCode: " + connectionResponseCode;
    }
}
