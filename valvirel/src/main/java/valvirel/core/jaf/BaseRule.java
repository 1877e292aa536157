/*
 * Holds the state shared by legacy rules: the parameter string, the Action, and the ARMR rule it
 * was translated from. Execution events are built through the logger with a per-rule rate-limit
 * flag, and their extensions depend on the kind of ARMR rule. Logging can be switched off through
 * shouldLog. Equality and hashing use the ARMR rule, parameter and action.
 */
package valvirel.core.jaf;

import renlera.api.core.ArmrActionableRule;
import renlera.api.filesystem.ArmrFileSystem;
import renlera.api.http.ArmrHttp;
import renlera.api.http.ArmrHttpFeaturePattern;
import renlera.api.library.ArmrLibrary;
import renlera.api.process.ArmrProcess;

import drlvm.unsafe.Inaccessible;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefEventLimiter;
import valvirel.core.logging.CefEventType;
import valvirel.core.logging.CefSeverity;
import valvirel.core.utils.ObjectsUtils;

@Inaccessible
public abstract class BaseRule implements Rule
{
    private static final ArmrLogger ARMR_LOGGER = new ArmrLogger();

    
    /**
     * Each rule object gets its own limiter, and its isAboveLimit result is passed into every
     * execution event that is built.
     */
    private final CefEventLimiter cefEventLimiter =
        CefEventLimiter.makeInstance(ARMR_LOGGER, this);

    protected final String parameter;
    private final Action action;
    /**
     * Starts from the ARMR rule's logging setting. It is not final so that package code can switch
     * it off, as the XSS exclusion rules do.
     */
    protected boolean shouldLog;
    
    private final String armrRuleName;
    private final ArmrActionableRule armrActionableRule;
    
    
    protected BaseRule(
        final String parameter,
        final Action action,
        final ArmrActionableRule armrRule
    ) {
        this.parameter = parameter;
        this.action = action;

        // armrRule must not be null, because its name is read immediately.
        this.armrRuleName = armrRule.getRuleName().toString();
        this.armrActionableRule = armrRule;
        this.shouldLog = ArmrRuleReader.shouldLog(this.armrActionableRule);
    }
    
    
    protected String getArmrRuleName()
    {
        return this.armrRuleName;
    }
    

    public boolean isAllowed()
    {
        return this.action.isAllowed();
    }
    
    
    public static String getCefLogMessage(final Action actionType, final String message)
    {
        // For example, DENY and "/tmp/x" give "DENY [/tmp/x]".
        return String.format("%s [%s]", actionType, message);
    }


    public String getParameter()
    {
        return this.parameter;
    }


    @Override
    public Action getAction()
    {
        return this.action;
    }


    public ArmrActionableRule getArmrActionableRule()
    {
        return this.armrActionableRule;
    }
    
    
    /**
     * Builds the CEF execution event of this rule, flagged when the event
     * rate limit is exceeded.
     */
    protected final CefEvent makeCefEvent(final String action) {
        final CefEvent cefEvent =
            ARMR_LOGGER.buildRuleExecutionEvent(
                this.armrActionableRule,
                getCefLogMessage(this.action, action),
                cefEventLimiter.isAboveLimit());
        
        // For file system, library and process rules, the action string is also attached as the
        // "path" extension; for XSS HTTP rules, it is attached as "payload".
        if (this.armrActionableRule instanceof ArmrFileSystem
            ||
            this.armrActionableRule instanceof ArmrLibrary
            ||
            this.armrActionableRule instanceof ArmrProcess)
        {
            cefEvent.addExtension("path", action);
        }

        if (this.armrActionableRule instanceof ArmrHttp
            &&
            ArmrHttpFeaturePattern.XSS.equals(((ArmrHttp) this.armrActionableRule).getSecurityFeature()))
        {
            cefEvent.addExtension("payload", action);
        }
        
        return cefEvent;
    }
    
    
    public void logEvent(final String actionString)
    {
        // When logging is off, no event is built and the limiter is not consulted.
        if (!this.shouldLog) {
            return;
        }
        
        makeCefEvent(actionString).commit();
    }
    
    
    public void logRuleLifecycleEvent(final CefEventType eventType)
    {
        // Lifecycle events ignore shouldLog and the limiter. They are always committed at LOW
        // severity, marked as a success outcome.
        CefEvent cefEvent = new CefEvent(this.armrActionableRule, eventType, CefSeverity.LOW, false);
        ArmrLogger.outcomeSuccess(cefEvent);
        cefEvent.commit();
    }
    
    
    @Override
    public String toString()
    {
        StringBuilder toString = new StringBuilder(60)
            .append("Parameter[").append(this.parameter).append(']')
            .append(" Action[").append(this.action).append("]");
        return toString.toString();
    }
    

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Rule)) {
            return false;
        }

        // Rule name and shouldLog take no part in equality, which keeps equals consistent with
        // hashCode.
        final BaseRule other = (BaseRule) obj;
        return
            ObjectsUtils.equals(this.armrActionableRule, other.armrActionableRule)
            &&
            ObjectsUtils.equals(this.parameter, other.parameter)
            &&
            ObjectsUtils.equals(this.action, other.action);
    }


    @Override
    public int hashCode() {
        return ObjectsUtils.hash(this.armrActionableRule, this.parameter, this.action);
    }


    public static Rule getMoreRestrictiveRule(final Rule rule, final Rule otherRule)
    {
        // Lower ordinals win, and ties return the first argument. DENY vs ALLOW gives the DENY
        // rule; DETECT vs ALLOW gives the ALLOW rule, because ALLOW is declared before DETECT.
        int ruleCompare = rule.getAction().compareTo(otherRule.getAction());
        return ruleCompare <= 0 ? rule : otherRule;
    }


}
