package valvirel.core.armr;

import renlera.api.core.ArmrActionableRule;

/**
 * Wrapper for an actionable {@code ArmrRule}, which enables decoupling of the rule storage (containers) and the rule
 * itself.
 */
public interface ArmrRuleWrapper {

    /**
     * @return Wrapped actionable rule
     */
    ArmrActionableRule getRule();

    /**
     * @return {@code true} if the ALLOW action type
     */
    boolean isAllowed();

    /**
     * @return {@code true} if this rule should add to "cef"-type (Common Event Format) logging
     */
    boolean shouldLog();

}
