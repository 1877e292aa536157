package obnonex.controller;

import obnonex.controller.messages.EventWriteStatus;
import obnonex.safezone.Logger;

/**
 * Sends host events through the controller at a constant interval and records on the controller
 * whether the latest send succeeded.
 */
public class SecurityEventsJob implements Runnable {
    private final Logger logger;
    private final Controller controller;
    private final ControllerDaemon daemon;

    public SecurityEventsJob(Logger logger, Controller controller, PollInterval initialPollInterval) {
        this.logger = logger;
        this.controller = controller;
        this.daemon = new ConstantPollIntervalDaemon(initialPollInterval);
    }

    public void runAsDaemon() {
        daemon.start(this);
    }

    public void run() {
        try {
            controller.sendHostEvents();
            controller.setEventWriteStatus(EventWriteStatus.OK);
        } catch (Throwable t) {
            controller.setEventWriteStatus(EventWriteStatus.FAILED);
            logger.debugStackTrace(t);
        }
    }
}
