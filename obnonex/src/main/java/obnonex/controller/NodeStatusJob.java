/*
 * Periodic node-status check driven by its own NodeStatusDaemon. It passes that daemon to the
 * controller with each check and refreshes configuration when the controller reports that rules
 * need an update.
 */
package obnonex.controller;

import obnonex.controller.messages.NodeStatusRequestMessageFormat;
import obnonex.safezone.Logger;

public class NodeStatusJob implements Runnable {
    private final Logger logger;
    private final Controller controller;
    private final NodeStatusDaemon daemon;
    /**
     * Runs count it down 2 to 1 to 0 to -1, where it stays. The container fingerprint is sent only
     * when it reaches 0, which is on the second run.
     */
    private int includeContainerFingerprintCountdown = 2;


    public NodeStatusJob(Logger logger, Controller controller) {
        this.logger = logger;
        this.controller = controller;
        this.daemon = new NodeStatusDaemon(logger);
    }

    public void runAsDaemon() {
        daemon.start(this);
    }

    public void run() {
        if (includeContainerFingerprintCountdown > -1) {
            --includeContainerFingerprintCountdown;
        }

        try {
            controller.checkNodeStatus(daemon,
                    (includeContainerFingerprintCountdown == 0) ? NodeStatusRequestMessageFormat.WITH_CONTAINER_FINGERPRINT : NodeStatusRequestMessageFormat.MINIMAL,
                    controller.getEventsBufferUsage());

            if (controller.isConfigurationRefreshRequired()) {
                controller.refreshConfiguration();
            }

        } catch (Exception e) {
            // Failures are only logged at debug level; the daemon reschedules either way.
            logger.debug(e.getMessage());
        }
    }
}
