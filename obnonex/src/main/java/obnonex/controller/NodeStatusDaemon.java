package obnonex.controller;

import java.util.concurrent.TimeUnit;

import obnonex.controller.messages.NodeStatusResponseMessage;
import obnonex.controller.messages.UnderstandsResponse;
import obnonex.safezone.Logger;

/**
 * Polls node status on an interval the controller can change. Each run is scheduled after the
 * current pollInterval, and responses passed to consider replace that interval.
 */
final class NodeStatusDaemon extends ControllerDaemon implements UnderstandsResponse<NodeStatusResponseMessage> {
    private final Logger logger;

    public NodeStatusDaemon(Logger logger) {
        this.logger = logger;
    }

    @Override
    protected void scheduleTask(final Runnable job) {
        final Runnable scheduled = new Runnable() {
            public void run() {
                try {
                    job.run();
                } finally {
                    // Runs in finally, so the task reschedules even when the job throws.
                    // pollInterval is read again each time, so a value set during the run decides
                    // the next delay, and a zero or negative value ends the loop.
                    if (pollInterval.shouldScheduleAgain()) {
                        executor.schedule(this, pollInterval.getInterval(), TimeUnit.SECONDS);
                    } else {
                        logger.debug("NodeStatusDaemon stopped.");
                    }
                }
            }
        };

        executor.schedule(scheduled, pollInterval.getInterval(), TimeUnit.SECONDS);
    }

    public void consider(NodeStatusResponseMessage response) {
        if (response.isOK()) {
            // The server value is clamped: 30 stays 30 seconds, 7200 becomes one hour, and -1
            // becomes NEVER, which stops rescheduling.
            pollInterval = PollInterval.valueOf(response.getPollInterval());
        }
        if (response.isForbidden()) {
            pollInterval = PollInterval.EVERY_HOUR;
        }
    }
}
