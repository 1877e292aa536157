package obnonex.controller.messages;

import org.json.simple.JSONObject;

import obnonex.utils.StringUtils;

/**
 * Answer to a registration: the id and password the controller assigned to the node, read from the keys
 * "id" (a number or a string) and "password".
 */
public final class RegisterNodeResponseMessage extends ResponseMessage {

    private String nodeId;
    private String password;

    public RegisterNodeResponseMessage() {
        super();
    }

    @Override
    public void set(final JSONObject json) {
        // The id may be a JSON number or a string. toString turns either into text, so 42 becomes
        // "42". A missing key leaves nodeId null.
        final Object id = json.get("id");
        nodeId = id == null ? null : id.toString();
        // A missing password gives null. A value that is not a string throws ClassCastException.
        password = (String) json.get("password");
    }

    public boolean isNodeIdSet() {
        // A null id counts as not set, as does any value StringUtils.isBlank treats as blank.
        return !StringUtils.isBlank(nodeId);
    }

    public String getNodeIdString() {
        return nodeId;
    }

    public String getPassword() {
        return password;
    }

    /**
     * For logging - *not* used for comms; the password is left out.
     */
    @Override
    public String toString() {
        return super.toString() + ", id: " + nodeId;
    }
}
