/*
 * Immutable value for a validated rule action: its type, log message, severity, logging switch and
 * optional stacktrace constant. ArmrActionValidator2_0Plus builds it when the action has no
 * target, and ArmrActionableRuleImpl compares rules through its equals and hashCode.
 */
package renlera.impl.core;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrString;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrSeverity;

import valvirel.core.utils.ObjectsUtils;

public class ArmrActionImpl implements ArmrAction {

    private final ArmrActionType actionType;
    private final ArmrString logMessage;
    private final ArmrSeverity severity;
    /**
     * Compared by reference in equals, so two actions match only when both hold the same
     * ArmrBoolean instance.
     */
    private final ArmrBoolean shouldLog;
    /**
     * Null when the action has no stacktrace attribute.
     */
    private final ArmrConstant stacktrace;

    public ArmrActionImpl(ArmrActionType actionType, ArmrString logMessage, ArmrSeverity severity,
                          ArmrBoolean shouldLog, ArmrConstant stacktrace) {
        this.actionType = actionType;
        this.logMessage = logMessage;
        this.severity = severity;
        this.shouldLog = shouldLog;
        this.stacktrace = stacktrace;
    }

    @Override
    public ArmrActionType getActionType() {
        return actionType;
    }

    @Override
    public ArmrString getLogMessage() {
        return logMessage;
    }

    @Override
    public ArmrSeverity getSeverity() {
        return severity;
    }

    @Override
    public ArmrBoolean shouldLog() {
        return shouldLog;
    }

    @Override
    public ArmrBoolean hasStacktrace() {
        // Derived from the field, not stored: a null stacktrace answers FALSE and any non-null
        // constant answers TRUE.
        return ArmrBoolean.valueOf(stacktrace != null);
    }

    @Override
    public ArmrConstant getStacktrace() {
        return stacktrace;
    }

    @Override
    public boolean equals(Object obj) {
        // Requires the exact same class, not instanceof, so a plain action never equals an
        // ArmrActionWithAttributeImpl with the same common fields. The subclass's equals can cast
        // once this returns true.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        ArmrActionImpl that = (ArmrActionImpl) obj;
        // Action type and severity are compared by reference, while message and stacktrace go
        // through ObjectsUtils.equals.
        return actionType == that.actionType && ObjectsUtils.equals(logMessage, that.logMessage)
                && severity == that.severity && shouldLog == that.shouldLog
                && ObjectsUtils.equals(stacktrace, that.stacktrace);
    }

    @Override
    public int hashCode() {
        return ObjectsUtils.hash(actionType, logMessage, severity, shouldLog, stacktrace);
    }

    @Override
    public String toString() {
        // Uses the action type's name; the logging switch and stacktrace are left out of the text.
        return actionType.getName() + "(message: \"" + logMessage + "\", severity: " + severity + ")";
    }
}
