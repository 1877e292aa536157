/*
 * Retries controller registration in the background at a constant interval, shutting its daemon
 * down after the first attempt that completes without a ControllerException.
 */
package obnonex.controller;

import obnonex.safezone.Logger;

class ControllerInitializerJob implements Runnable {
    private final Logger logger;
    private final ControllerInitializer controllerInitializer;
    private final ControllerDaemon daemon;

    ControllerInitializerJob(Logger logger, ControllerInitializer controllerInitializer, PollInterval pollInterval) {
        this.logger = logger;
        this.controllerInitializer = controllerInitializer;
        this.daemon = new ConstantPollIntervalDaemon(pollInterval);
    }

    void runAsDaemon() {
        daemon.start(this);
    }

    public void run() {
        try {
            // A ControllerException leaves the daemon polling for another attempt. Any other
            // Throwable is only logged at debug level, which also keeps it running.
            ControllerException failure = null;
            try {
                controllerInitializer.registerWithManagementConsole();
            } catch (ControllerException e) {
                failure = e;
            }
            if (failure == null) {
                daemon.shutdown();
            }
        } catch (Throwable t) {
            logger.debugStackTrace(t);
        }
    }
}
