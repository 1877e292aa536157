package obnonex.controller.messages;

/**
 * Outcome of the last attempt to send security events, reported in the node status.
 */
public enum EventWriteStatus {
    /**
     * Sent by constant name, so renaming a constant changes the JSON sent.
     */
    NONE,
    OK,
    FAILED
}
