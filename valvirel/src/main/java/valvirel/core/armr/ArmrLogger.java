/*
 * Builds CEF events for the rule lifecycle (load, unload, link, unlink, execution) and for
 * engine-level conditions. Rule events take their identity from the rule passed in. Engine events
 * use a fixed vendor, the environment's agent label, the jar implementation version and an engine
 * label. Most methods create the event, add outcome and reason or msg extensions, and call commit
 * last. buildRuleExecutionEvent, syntaxErrorEngineEvent and newEngineEvent return the event
 * uncommitted, so the caller can add extensions before committing it.
 */
package valvirel.core.armr;

import renlera.api.ArmrBoolean;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrRule;

import valvirel.core.env.Environment;
import valvirel.core.env.JarManifestHelper;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefEventType;
import valvirel.core.logging.CefLogUtils;
import valvirel.core.logging.CefSeverity;

/**
 * ARMR specific logger implementation.
 *
 */
public class ArmrLogger {

	/**
	 * Vendor name stamped on every event built by newEngineEvent.
	 */
	public static final String DEFAULT_APP_VENDOR = "AAMS Agent";
	private static final String ARMR_ENGINE_LABEL = "Engine";

    public void logRuleLoad(ArmrRule rule) {
        CefEvent cefEvent = new CefEvent(rule, CefEventType.LOAD_RULE, CefSeverity.LOW, false);
        outcomeSuccess(cefEvent);
        cefEvent.commit();
    }

    public void logRuleUnload(ArmrRule rule) {
        CefEvent cefEvent = new CefEvent(rule, CefEventType.UNLOAD_RULE, CefSeverity.LOW, false);
        outcomeSuccess(cefEvent);
        cefEvent.commit();
    }

    /**
     * The caller's text goes under the "reason" extension, next to a failure outcome.
     */
    public void logRuleLinkFailure(ArmrRule rule, String msg, CefSeverity cefSeverity) {
        CefEvent cefEvent = new CefEvent(rule, CefEventType.LINK_RULE, cefSeverity, false);
        outcomeFailure(cefEvent);
        cefEvent.addExtension("reason", msg);
        cefEvent.commit();
    }

    public void logRuleLinkFailureActionStacktraceNotAllowed(ArmrActionableRule rule) {
        logRuleLinkFailure(rule, "rule action stacktrace attribute is not allowed", CefSeverity.VERY_HIGH);
    }

    /**
     * Unlike the failure methods, no outcome extension is added; the caller's text goes under
     * "msg" and "reason" is always the literal "skipped".
     */
    public void logRuleLinkSkipped(ArmrRule rule, String msg) {
        CefEvent cefEvent = new CefEvent(rule, CefEventType.LINK_RULE, CefSeverity.LOW, false);
        cefEvent.addExtension("msg", msg);
        cefEvent.addExtension("reason", "skipped");
        cefEvent.commit();
    }

    public void logRuleLink(ArmrRule rule) {
        CefEvent cefEvent = new CefEvent(rule, CefEventType.LINK_RULE, CefSeverity.LOW, false);
        outcomeSuccess(cefEvent);
        cefEvent.commit();
    }

    /**
     * Unlink failures are always VERY_HIGH, while link and execution failures take their severity
     * from the caller.
     */
    public void logRuleUnlinkFailure(ArmrRule rule, String msg) {
        CefEvent cefEvent = newRuleFailureEvent(rule, CefEventType.UNLINK_RULE, msg, CefSeverity.VERY_HIGH);
        cefEvent.commit();
    }

    public void logRuleUnlink(ArmrRule rule) {
        CefEvent cefEvent = new CefEvent(rule, CefEventType.UNLINK_RULE, CefSeverity.LOW, false);
        outcomeSuccess(cefEvent);
        cefEvent.commit();
    }

    public void logRuleExecutionFailure(ArmrRule rule, String msg, CefSeverity cefSeverity) {
        CefEvent cefEvent = newRuleFailureEvent(rule, CefEventType.EXECUTE_RULE, msg, cefSeverity);
        cefEvent.commit();
    }

    /**
     * Severity comes from the rule action's severity, matched by its string form through
     * CefSeverity.fromString, and markTainted is passed straight to the event. The "msg" extension
     * is the action's log message, or msgInCaseOfAllow when that message is empty. A stack trace
     * is added only when the action's stacktrace attribute is "full" in any case. HTTP metadata is
     * always written. The event is returned uncommitted.
     */
    public CefEvent buildRuleExecutionEvent(ArmrActionableRule rule, String msgInCaseOfAllow, boolean markTainted) {
        CefEvent cefEvent = new CefEvent(rule, CefEventType.EXECUTE_RULE, CefSeverity.fromString(rule.getAction().getSeverity().toString()), markTainted);
        // add in the action type
        ArmrAction action = rule.getAction();
        cefEvent.addExtension("act", action.getActionType().getName().toString());
        // get msg from the action
        cefEvent.addExtension("msg", getRuleMessageOrDefault(action, msgInCaseOfAllow));

        if (ArmrRuleReader.isStacktraceFull(rule)) {
            CefLogUtils.addStacktrace(cefEvent);
        }
        CefLogUtils.writeHttpMetadataExtensions(cefEvent);
        return cefEvent;
    }

    /**
     * Static, so events built outside this logger can be marked the same way.
     */
    public static void outcomeSuccess(CefEvent cefEvent) {
        cefEvent.addExtension("outcome", "success");
    }

    public static void outcomeFailure(CefEvent cefEvent) {
        cefEvent.addExtension("outcome", "failure");
    }

    /**
     * Shared by unlink and execution failures: a failure outcome plus the message under "reason",
     * left uncommitted so the caller commits.
     */
    private CefEvent newRuleFailureEvent(ArmrRule rule, CefEventType type, String msg, CefSeverity cefSeverity) {
        CefEvent cefEvent = new CefEvent(rule, type, cefSeverity, false);
        outcomeFailure(cefEvent);
        cefEvent.addExtension("reason", msg);
        return cefEvent;
    }

    /**
     * Emptiness is tested on the ARMR value by comparing with ArmrBoolean.TRUE before any
     * conversion to a Java string.
     */
    private static String getRuleMessageOrDefault(ArmrAction action, String defaultMsg) {
        if (action.getLogMessage().isEmpty() == ArmrBoolean.TRUE) {
            return defaultMsg;
        }
        return action.getLogMessage().toString();
    }

    /**
     * The param text goes under "msg" and prefixMsg under "reason". The returned event is
     * VERY_HIGH and not yet committed.
     */
    public static CefEvent syntaxErrorEngineEvent(String param, String prefixMsg) {
        CefEvent cefEvent = newEngineEvent(CefEventType.SYNTAX_ERROR, CefSeverity.VERY_HIGH);
        cefEvent.addExtension("msg", param);
        cefEvent.addExtension("reason", prefixMsg);
        return cefEvent;
    }

    public void logEngineEvent(CefEventType cefEventType, CefSeverity cefSeverity, String msg) {
        CefEvent cefEvent = newEngineEvent(cefEventType, cefSeverity);
        cefEvent.addExtension("msg", msg);
        cefEvent.commit();
    }

    /**
     * Identity fields come from the environment and the jar manifest on each call, not from a
     * rule.
     */
    public static CefEvent newEngineEvent(CefEventType cefEventType, CefSeverity cefSeverity) {
        return new CefEvent(DEFAULT_APP_VENDOR, Environment.getEnvironment().getAgentLabel(), JarManifestHelper.getImplementationVersion(), ARMR_ENGINE_LABEL, cefEventType, cefSeverity);
    }
}
