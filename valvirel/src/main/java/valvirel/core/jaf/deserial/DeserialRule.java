/*
 * Rule for the deserialization checks that records CEF events for the three cases DeserialBackend
 * reports. These cases are bytes read past the limit, hashCode invocations past the limit, and
 * guarded method calls during deserialization. The limits written into events come from
 * DeserialAccessController. When the base rule denies, isAllowed passes an IOException to
 * UnsafeUtils.throwException.
 */
package valvirel.core.jaf.deserial;

import renlera.api.core.ArmrActionableRule;

import drlvm.unsafe.Inaccessible;

import java.io.IOException;

import valvirel.core.jaf.Action;
import valvirel.core.jaf.BaseRule;
import valvirel.core.logging.CefEvent;
import valvirel.core.utils.UnsafeUtils;

@Inaccessible
public class DeserialRule extends BaseRule {

    private static final String JAVA_IO_OBJECT_INPUT_STREAM_SYMBOL = "java.io.ObjectInputStream.read()";

    /**
     * Captured once at class load, so MAX_BYTES_LIMIT shows the value set from the
     * oceanic.DeserialMaxRead flag in DeserialAccessController's static block.
     */
    private static final String MAX_INVOCATIONS_LIMIT = Integer.toString(DeserialAccessController.getMaxInvocationsLimit());
    private static final String MAX_BYTES_LIMIT = Long.toString(DeserialAccessController.getMaxBytesLimit());

    public DeserialRule(String method, Action action, ArmrActionableRule rule) {
        super(method, action, rule);
    }

    /**
     * Returns true when the base rule allows. Otherwise a new IOException goes to
     * UnsafeUtils.throwException, and true comes back only if that call returns.
     */
    @Override
    public boolean isAllowed() {
        if (!super.isAllowed()) {
            UnsafeUtils.throwException(new IOException());
        }

        return true;
    }

    /**
     * Nothing is built or committed when shouldLog is false; the event uses the fixed
     * ObjectInputStream.read() symbol rather than a name from the caller.
     */
    void logMaxBytesReadEvent(long bytesRead) {
        if (!shouldLog) return;

        CefEvent event = makeCefEvent(JAVA_IO_OBJECT_INPUT_STREAM_SYMBOL);
        event.addExtension("bytesLimit", MAX_BYTES_LIMIT);
        event.addExtension("methodName", JAVA_IO_OBJECT_INPUT_STREAM_SYMBOL);
        event.addExtension("bytesRead", Long.toString(bytesRead));

        event.commit();
    }

    /**
     * Builds the event from the caller-supplied method name and records the fixed invocation limit
     * alongside it.
     */
    void logInvocationsLimitEvent(String methodName) {
        if (!shouldLog) return;

        CefEvent event = makeCefEvent(methodName);
        event.addExtension("reason", "CWE-400: Uncontrolled CPU consumption via API abuse");
        event.addExtension("limit", MAX_INVOCATIONS_LIMIT);
        event.addExtension("methodName", methodName);

        event.commit();
    }

    void logMethodInvocationEvent(String methodName) {
        if (!shouldLog) return;

        CefEvent event = makeCefEvent(methodName);
        event.addExtension("methodName", methodName);
        event.commit();
    }
}
