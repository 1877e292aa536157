/*
 * Lets patch code build a security event for the rule whose code block is currently running,
 * attach extensions, and then commit it. The load factories resolve the event type and severity.
 * Callers should add extensions before calling commit.
 */
package renlera.core;

import renlera.api.core.ArmrRule;

import valvirel.core.armr.patch.CodeBlockTrampoline;
import valvirel.core.armr.patch.CodeImpl;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefEventType;
import valvirel.core.logging.CefSeverity;

/**
 * Allows Armr patches to trigger security incident messages
 *
 */
public class ArmrEvent {

    /**
     * Severity defaults to LOW when none is given.
     */
    public static ArmrEvent load(String name) {
        return makeEvent(name, CefSeverity.LOW);
    }

    public static ArmrEvent load(String name, int level) {
        return makeEvent(name, CefSeverity.fromInt(level));
    }

    public static ArmrEvent load(String name, String severity) {
        return makeEvent(name, CefSeverity.fromString(severity));
    }

    private static ArmrEvent makeEvent(String name, CefSeverity severity) {
        // A null name is looked up as the "Unknown Event" type.
        CefEventType type = CefEventType.fromString(name == null ? "Unknown Event" : name);
        CodeImpl impl = CodeBlockTrampoline.currentCodeImpl();
        // Outside a running code block there is no rule to attribute the event to, so load returns
        // null and callers must check for it.
        if(impl == null) {
            return null;
        }
        return new ArmrEvent(CodeBlockTrampoline.getRule(impl), type, severity);
    }

    private CefEvent event;

    private ArmrEvent(ArmrRule rule, CefEventType type, CefSeverity severity){
        event = new CefEvent(rule, type, severity, false);
    }

    public void addExtension(String key, String value) {
        event.addUserDefinedExtension(key, value);
    }

    public void commit() {
        event.commit();
    }

}
