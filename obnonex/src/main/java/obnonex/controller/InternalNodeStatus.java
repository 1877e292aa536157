/*
 * Tracks the node's state as seen by the controller. The state moves in response to registration
 * results, status-response codes and ControllerNodeStatus messages, and the query methods below
 * drive registration, waiting and rule refresh. It starts as UNKNOWN, so registration is not
 * reported as required until a not-found response arrives. Entering or leaving DELETED is reported
 * to HostEvents.
 */
package obnonex.controller;

import obnonex.HostEvents;
import obnonex.controller.messages.ControllerNodeStatus;
import obnonex.safezone.Logger;

class InternalNodeStatus {
    enum InternalStatus {
        UNKNOWN,
        UNAUTHORIZED,
        NEEDS_REGISTRATION,
        REGISTERED,
        NEEDS_RULES_UPDATE,
        ALL_OK,
        DELETED;
    }


    private final Logger logger;

    private InternalStatus internalState = InternalStatus.UNKNOWN;

    public InternalNodeStatus(Logger logger) {
        this.logger = logger;
    }

    /**
     * onInstanceDeleted fires on every move to DELETED, even DELETED to DELETED.
     * onInstanceUndeleted fires only when leaving DELETED for another state. The state itself is
     * written after the event call.
     */
    private synchronized void setInternalState(InternalStatus newState) {
        if (InternalStatus.DELETED.equals(newState)) {
            HostEvents.getInstance().onInstanceDeleted();
        } else if (InternalStatus.DELETED.equals(internalState)) {
            HostEvents.getInstance().onInstanceUndeleted();
        }

        internalState = newState;
    }

    // ===============
    // Received Messages
    // ===============

    void onSuccessfulRegistration() {
        setInternalState(InternalStatus.REGISTERED);
    }

    void onNodeStatusResponseNotFound() {
        setInternalState(InternalStatus.NEEDS_REGISTRATION);
    }

    void onNodeStatusResponseUnAuthorized() {
        setInternalState(InternalStatus.UNAUTHORIZED);
    }

    void onNodeStatusResponseForbidden() {
        setInternalState(InternalStatus.DELETED);
    }

    public void received(ControllerNodeStatus mcNodeState) {
        logger.debug("received() internalState : " + internalState);
        logger.debug("received() mcNodeState : " + mcNodeState);
        // Controller statuses never lead to DELETED or NEEDS_REGISTRATION; only forbidden and
        // not-found responses set those. NOT_ACKNOWLEDGED and UNASSIGNED both map to REGISTERED,
        // so the node still counts as unassigned.
        switch (mcNodeState) {
            case UNKNOWN_STATUS:
                setInternalState(InternalStatus.UNKNOWN);
                break;
            case NOT_ACKNOWLEDGED:
                setInternalState(InternalStatus.REGISTERED);
                break;
            case UNASSIGNED:
                setInternalState(InternalStatus.REGISTERED);
                break;
            case RULES_UPDATE_PENDING:
                setInternalState(InternalStatus.NEEDS_RULES_UPDATE);
                break;
            case RULES_IN_SYNC:
                setInternalState(InternalStatus.ALL_OK);
                break;
            default:
                setInternalState(InternalStatus.UNKNOWN);
                break;
        }
    }

    // ===============
    // Feedback to caller
    // ===============
    public boolean isUnAuthorized() {
        logger.debug("isUnAuthorized() internalState : " + internalState);
        return internalState.equals(InternalStatus.UNAUTHORIZED);
    }

    public boolean isRegistrationRequired() {
        logger.debug("isRegisterationRequired() internalState : " + internalState);
        return internalState.equals(InternalStatus.NEEDS_REGISTRATION);
    }

    public boolean isNodeAssignedToApplication() {
        logger.debug("isNodeAssignedToApplication() internalState : " + internalState);
        // True for NEEDS_RULES_UPDATE and ALL_OK, which only rules-related statuses produce.
        return internalState.equals(InternalStatus.NEEDS_RULES_UPDATE) || internalState.equals(InternalStatus.ALL_OK);
    }

    public boolean isConfigurationRefreshRequired() {
        logger.debug("isConfigurationRefreshRequired() internalState : " + internalState);
        return internalState.equals(InternalStatus.NEEDS_RULES_UPDATE);
    }

    public boolean isNodeDeleted() {
        logger.debug("isNodeDeleted() internalState : " + internalState);
        return internalState.equals(InternalStatus.DELETED);
    }

    InternalStatus getInternalState() {
        return internalState;
    }

}
