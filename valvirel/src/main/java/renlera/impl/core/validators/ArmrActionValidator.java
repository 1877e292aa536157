package renlera.impl.core.validators;

import renlera.api.core.ArmrAction;
import renlera.impl.core.InvalidArmrRuleException;

/**
 * Validates the action declaration of a rule; {@link #allowedKeys()} gives the actions the rule
 * type accepts.
 */
public abstract class ArmrActionValidator implements FirstClassRuleObjectValidator {

    /**
     * Returns the rule's validated action, or throws when the declaration breaks the language.
     */
    public abstract ArmrAction validateArmrAction() throws InvalidArmrRuleException;
}
