package renlera.api.core;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrString;

/**
 * The action of a rule, e.g. {@code protect(message: "blocked", severity: high, log: on)}.
 */
public interface ArmrAction {
    ArmrActionType getActionType();

    /**
     * Returns the message logged with the events of the rule; empty when none is given.
     */
    ArmrString getLogMessage();

    ArmrSeverity getSeverity();

    ArmrBoolean shouldLog();

    /**
     * Check this before getStacktrace, which returns null when the attribute is absent.
     */
    ArmrBoolean hasStacktrace();

    /**
     * Returns the value of the {@code stacktrace} attribute, or null when there is none.
     */
    ArmrConstant getStacktrace();
}
