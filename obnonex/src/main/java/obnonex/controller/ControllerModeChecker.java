/*
 * Read-only view of the controller mode, implemented by ControllerMode.
 */
package obnonex.controller;

public interface ControllerModeChecker {

    boolean isPortal();

    String getSecurityEventsRoute();

    String controllerLabel();
}
