package renlera.impl.core.validators;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.core.ArmrObjectIterator;
import renlera.impl.core.InvalidArmrRuleException;

/**
 * Base of the validators of one value of a rule, e.g. its {@code os} list.
 */
public abstract class ArmrValidatorBase {

    /**
     * The value to validate; null when the rule does not declare it.
     */
    protected final ArmrObject validatableObject;

    protected ArmrValidatorBase(ArmrObject validatableObject) {
        this.validatableObject = validatableObject;
    }

    /**
     * Checks that the value is a non-empty list without empty entries, handing every entry to
     * {@link #validateListEntry(ArmrObject, String)}.
     *
     * @param context names the value in the messages, e.g. {@code "os" declaration}
     */
    protected ArmrList validateIsArmrListOfNonEmptyEntries(String context) throws InvalidArmrRuleException {
        // instanceof is false for null, so an undeclared value is reported as "must be a list".
        if (!(validatableObject instanceof ArmrList)) {
            throw new InvalidArmrRuleException(context + " must be a list");
        }
        ArmrList list = (ArmrList) validatableObject;
        if (list.isEmpty() == ArmrBoolean.TRUE) {
            throw new InvalidArmrRuleException(context + " cannot be empty");
        }
        for (ArmrObjectIterator it = list.getObjectIterator(); it.hasNext() == ArmrBoolean.TRUE; ) {
            ArmrObject entry = it.next();
            // Only string entries are checked for emptiness; entries of other types reach
            // validateListEntry unchecked.
            if (entry instanceof ArmrString && ((ArmrString) entry).isEmpty() == ArmrBoolean.TRUE) {
                throw new InvalidArmrRuleException(context + " list entries cannot be empty");
            }
            // Runs after the emptiness check, so subclasses never receive an empty string.
            validateListEntry(entry, context);
        }
        // Returns the validated list object itself.
        return list;
    }

    /**
     * Checks one entry of the list; accepts every entry unless a subclass says otherwise.
     */
    protected void validateListEntry(ArmrObject entry, String entryContext) throws InvalidArmrRuleException {
    }
}
