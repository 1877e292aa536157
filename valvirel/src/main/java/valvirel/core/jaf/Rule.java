/*
 * Contract for one rule: its parameter, action, allow flag and lifecycle and event logging hooks.
 */
package valvirel.core.jaf;

import valvirel.core.logging.CefEventType;

public interface Rule {
    String getParameter();

    Action getAction();

    void logRuleLifecycleEvent(CefEventType eventType);

    void logEvent(String eventName);

    boolean isAllowed();
}
