package renlera.api.sanitization;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.core.ArmrActionableRule;

/**
 * Represents a {@code sanitization} rule.
 */
public interface ArmrSanitization extends ArmrActionableRule {
    /**
     * True when getIgnore returns a declaration rather than null.
     */
    ArmrBoolean hasIgnore();

    /**
     * Returns the {@code ignore} declaration, or null when there is none.
     */
    ArmrIgnore getIgnore();

    /**
     * Returns the URIs of the {@code request} declaration; empty for all URIs.
     */
    ArmrList getUriPaths();

    /**
     * These two mirror the values and logging options of the undetermined declaration.
     */
    ArmrBoolean areUndeterminedValuesSafe();

    ArmrBoolean isUndeterminedValuesLoggingOn();
}
