package renlera.api.socket;

import renlera.api.core.ArmrActionableRule;

/**
 * Represents a {@code sock} rule
 */
public interface ArmrSocket extends ArmrActionableRule{
    /**
     * Returns the socket operation this rule applies to.
     */
    ArmrSocketOperation getSocketOperation();
}
