package renlera.api.process;

import renlera.api.ArmrList;
import renlera.api.core.ArmrActionableRule;

/**
 * Represents a {@code proc} rule
 */
public interface ArmrProcess extends ArmrActionableRule {
    /**
     * Returns the process list for the proc rule.
     */
    ArmrList getProcessList();
}
