/*
 * Decides what happens when the controller cannot be reached. FAIL rethrows the exception, IGNORE
 * logs its message as severe, and RETRY prints a retry prompt; callers start any retry work
 * themselves.
 */
package obnonex.controller;

import obnonex.Messages;
import obnonex.safezone.Logger;

enum ControllerUnavailableAction {
    FAIL {
        @Override
        public void apply(ControllerModeChecker controllerModeChecker, ControllerException controllerException) throws ControllerException {
            throw controllerException;
        }
    },
    IGNORE {
        @Override
        public void apply(ControllerModeChecker controllerModeChecker, ControllerException e) throws ControllerException {
            logger.severe(e.getMessage());
        }
    },
    RETRY {
        @Override
        public void apply(ControllerModeChecker controllerModeChecker, ControllerException controllerException) throws ControllerException {
            logger.prompt(Messages.controllerUnavailableRetry(controllerModeChecker));
        }
    },;

    private static Logger logger = Logger.getInstance();

    private static final ControllerUnavailableAction DEFAULT_ACTION = FAIL;

    public abstract void apply(ControllerModeChecker controllerModeChecker, ControllerException controllerException) throws ControllerException;

    /**
     * Matches enum names ignoring case, so "retry" gives RETRY, while null or unknown text such as
     * "abort" gives FAIL.
     */
    public static ControllerUnavailableAction fromTextOrDefault(String text) {
        for (ControllerUnavailableAction action : values()) {
            if (action.name().equalsIgnoreCase(text)) {
                return action;
            }
        }

        return DEFAULT_ACTION;
    }
}
