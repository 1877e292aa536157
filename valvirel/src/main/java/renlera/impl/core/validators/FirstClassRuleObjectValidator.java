package renlera.impl.core.validators;

import renlera.api.ArmrConstant;

import java.util.List;

/**
 * Validator of one part of a rule, given by the declarations it owns.
 */
public interface FirstClassRuleObjectValidator {
    /**
     * Returns the names of the declarations this validator reads.
     */
    List<ArmrConstant> allowedKeys();
}
