/*
 * Node states a controller reports, with a lenient parser for the status text.
 */
package obnonex.controller.messages;

public enum ControllerNodeStatus {

    UNKNOWN_STATUS,       // Also includes mis-matched keys
    NOT_ACKNOWLEDGED,
    UNASSIGNED,
    RULES_UPDATE_PENDING,
    RULES_IN_SYNC;

    /**
     * Null, empty or unmatched text, including wrong case such as "rules_in_sync", gives
     * UNKNOWN_STATUS instead of throwing.
     */
    static ControllerNodeStatus valueOfOrDefault(String status) {
        if (status == null || status.length() == 0) {
            return UNKNOWN_STATUS;
        }
        try {
            return valueOf(status);
        } catch (IllegalArgumentException ignore) {
            return ControllerNodeStatus.UNKNOWN_STATUS;
        }
    }
}
