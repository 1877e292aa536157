/*
 * Forwards security events to a class looked up by name through reflection. The single instance is
 * built at class load: it finds the class, calls its static getInstance, and looks up two trigger
 * methods. If any step fails, INITIALIZATION_SUCCESSFUL is false and both trigger methods return
 * without doing anything. Lookup and dispatch failures are reported through
 * BuiltInSelfTest.LOGGING.failIfEnabled rather than thrown.
 */
package valvirel.core.logging;

import drlvm.unsafe.Inaccessible;

import java.lang.reflect.Method;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.ReflectionUtils;

@Inaccessible
class ManagementConsoleLogger {

    private static final ManagementConsoleLogger INSTANCE = new ManagementConsoleLogger();

    private static final String AGENT_HOST_EVENTS_CLASS = "obnonex.HostEvents";
    private static final String AGENT_TRIGGER_SECURITY_EVENT_METHOD = "triggerSecurityEvent";
    private static final String AGENT_TRIGGER_SECURITY_EVENT_METHOD_V1 = "triggerSecurityEventV1";
    private static final String AGENT_GET_INSTANCE_METHOD = "getInstance";

    private Object objectHostEvents;
    private Method methodTriggerSecurityEvent;
    private Method methodTriggerSecurityEventV1;
    /**
     * Assigned in the finally block so it is set on both the success and failure paths; it is true
     * only if the instance and both methods were found.
     */
    private final boolean INITIALIZATION_SUCCESSFUL;

    static ManagementConsoleLogger getInstance() {
        return INSTANCE;
    }

    private ManagementConsoleLogger() {

        try {
            // interface to the Agent
            Class<?> clazzHostEvents = Class.forName(AGENT_HOST_EVENTS_CLASS, false, null);
            // Static method, so it is invoked with a null receiver.
            objectHostEvents = clazzHostEvents.getMethod(AGENT_GET_INSTANCE_METHOD, ReflectionUtils.NO_ARGUMENT_TYPES).invoke(null);

            // getDeclaredMethod also finds non-public methods, which is why setAccessible is
            // called before storing the method.
            Method method = clazzHostEvents.getDeclaredMethod(AGENT_TRIGGER_SECURITY_EVENT_METHOD, long.class, String.class);
            method.setAccessible(true);
            methodTriggerSecurityEvent = method;

            method = clazzHostEvents.getDeclaredMethod(AGENT_TRIGGER_SECURITY_EVENT_METHOD_V1, long.class, String.class, String[].class, String[][].class);
            method.setAccessible(true);
            methodTriggerSecurityEventV1 = method;
        } catch (Exception e) {
            BuiltInSelfTest.LOGGING.failIfEnabled("ManagementConsoleLogger not initialized. Security Events will not be passed to the Agent.");
        } finally {
            INITIALIZATION_SUCCESSFUL = objectHostEvents != null && methodTriggerSecurityEvent != null && methodTriggerSecurityEventV1 != null;
        }
    }

    void triggerSecurityEvent(String message) {
        if (!INITIALIZATION_SUCCESSFUL) {
            return;
        }
        triggerSecurityEvent0(message);
    }

    private void triggerSecurityEvent0(String message) {
        try {
            // The timestamp is taken at dispatch, not when the event was created.
            long now = System.currentTimeMillis();
            methodTriggerSecurityEvent.invoke(objectHostEvents, now, message);
        } catch (Throwable t) {
            BuiltInSelfTest.LOGGING.failIfEnabled(t, "Security event was not dispatched from Host to Agent");
        }
    }

    void triggerSecurityEventV1(String agentId, String[] headersProps, String[][] sortedExtensions) {
        if (!INITIALIZATION_SUCCESSFUL) {
            return;
        }
        try {
            long now = System.currentTimeMillis();
            // Passes the event's structured parts instead of the formatted text.
            methodTriggerSecurityEventV1.invoke(objectHostEvents, now, agentId, headersProps, sortedExtensions);
        } catch (Throwable t) {
            BuiltInSelfTest.LOGGING.failIfEnabled(t, "Security event was not dispatched from Host to Agent in Api v1 format");
        }
    }
}
