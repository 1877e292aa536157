package renlera.api.core;

import renlera.api.ArmrList;

/**
 * A rule that names where dangerous data comes from, with an {@code input(http, database)}
 * declaration.
 */
public interface ArmrDataInputsRule extends ArmrRule {
    /**
     * Returns the declared inputs as {@link renlera.api.sql.ArmrInput}s; empty when none is
     * declared.
     */
    ArmrList getDataInputs();
}
