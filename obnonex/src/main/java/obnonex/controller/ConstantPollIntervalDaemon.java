package obnonex.controller;

/**
 * A daemon whose job runs at the same interval for its whole life.
 */
class ConstantPollIntervalDaemon extends ControllerDaemon {

    /**
     * The interval is set once here, and this class never changes it.
     */
    ConstantPollIntervalDaemon(final PollInterval pollInterval) {
        this.pollInterval = pollInterval;
    }
}
