/*
 * Wraps a sanitization rule and reads its flags once at construction. It turns the rule's own
 * boolean values into Java booleans and its action severity into a CefSeverity, so later checks
 * are plain field reads. The ignore settings and URI paths are not cached and are read from the
 * rule on each call. Equality and hash code depend only on the wrapped rule.
 */
package valvirel.core.armr.sanitization;

import renlera.api.ArmrList;
import renlera.api.core.ArmrActionableRule;
import renlera.api.sanitization.ArmrIgnore;
import renlera.api.sanitization.ArmrSanitization;
import renlera.java.ArmrPrimitives;

import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrRuleWrapper;
import valvirel.core.logging.CefSeverity;
import valvirel.core.utils.ObjectsUtils;

public class ArmrSanitizationRuleWrapper implements ArmrRuleWrapper {
    private final ArmrSanitization rule;
    private final boolean isAllowed;
    private final boolean shouldLog;
    private final CefSeverity cefSeverity;
    private final boolean hasIgnore;
    private final boolean areUndeterminedValuesSafe;
    private final boolean isUndeterminedValuesLoggingOn;

    /**
     * Every derived field is computed here and never updated, so a later change to the rule's
     * flags is not reflected in the wrapper. The severity is read through rule.getAction(), so the
     * rule must carry an action when the wrapper is built.
     */
    public ArmrSanitizationRuleWrapper(final ArmrSanitization rule){
        this.rule = rule;
        this.isAllowed = ArmrRuleReader.isAllowedOrDetect(rule);
        this.shouldLog = ArmrRuleReader.shouldLog(rule);
        this.hasIgnore = ArmrPrimitives.toJavaBoolean(rule.hasIgnore());
        // CefSeverity.fromString receives the string form of the rule's severity value.
        this.cefSeverity = CefSeverity.fromString(rule.getAction().getSeverity().toString());
        this.areUndeterminedValuesSafe = ArmrPrimitives.toJavaBoolean(rule.areUndeterminedValuesSafe());
        this.isUndeterminedValuesLoggingOn = ArmrPrimitives.toJavaBoolean(rule.isUndeterminedValuesLoggingOn());
    }

    public ArmrActionableRule getRule() {
        return rule;
    }

    public boolean isAllowed() {
        return isAllowed;
    }

    public boolean shouldLog() { return shouldLog; }

    public boolean hasIgnore() {
        return hasIgnore;
    }

    public ArmrIgnore getIgnore() {
        return rule.getIgnore();
    }

    public boolean areUndeterminedValuesSafe() { return areUndeterminedValuesSafe; }

    public boolean isUndeterminedValuesLoggingOn() { return isUndeterminedValuesLoggingOn; }

    public CefSeverity getCefSeverity() {
        return cefSeverity;
    }

    public ArmrList getUriPaths() {
        return rule.getUriPaths();
    }

    @Override
    public int hashCode() {
        // Delegates to the rule so that the result agrees with equals, which also compares only
        // the rule.
        return rule.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(!(o instanceof ArmrSanitizationRuleWrapper)) return false;
        ArmrSanitizationRuleWrapper wrapper = (ArmrSanitizationRuleWrapper) o;
        // The cached flags take no part in the comparison, so two wrappers built from equal rules
        // are equal, as with the separate wrappers SanitizationRuleStorage creates for each path
        // of one rule.
        return ObjectsUtils.equals(rule, wrapper.rule);
    }
}
