/*
 * Turns a rule's input declaration into a list of ArmrInput values. The constructor gives the base
 * validator the symbol-table entry stored under the input key. validateDataInputs checks that this
 * entry is a list of non-empty entries, then maps each constant through ArmrInput.valueOf and
 * stops at the first one that has no match. validateListEntry is the per-entry hook that rejects
 * anything other than a constant.
 */
package renlera.impl.core.validators.v2;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.sql.ArmrInput;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.validators.ArmrValidatorBase;
import renlera.impl.core.validators.FirstClassRuleObjectValidator;
import renlera.java.ArmrPrimitives;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ArmrInputValidator extends ArmrValidatorBase implements FirstClassRuleObjectValidator {

    public ArmrInputValidator(Map<String, ArmrList> visitorSymbolTable) {
        // If the table holds no input entry, the base validator gets null, and validateDataInputs
        // then returns an empty list instead of failing.
        super(visitorSymbolTable.get(ArmrGeneralConstants.INPUT_KEY.toString()));
    }

    public ArmrList validateDataInputs() throws InvalidArmrRuleException {
        if (validatableObject == null)
            return ArmrList.EMPTY;

        ArmrList inputs = validateIsArmrListOfNonEmptyEntries("\"" + ArmrGeneralConstants.INPUT_KEY + "\" declaration");
        // The array is sized from the list, so the loop reads exactly that many entries from the
        // iterator.
        ArmrInput[] inputArray = new ArmrInput[ArmrPrimitives.toJavaInt(inputs.size())];

        ArmrObjectIterator it = inputs.getObjectIterator();
        for (int i = 0; i < inputArray.length; ++i) {
            // The cast expects constants, which is the rule validateListEntry enforces for each
            // entry.
            ArmrConstant inputsParam = (ArmrConstant) it.next();

            // A null from valueOf means the constant names no known input.
            if ((inputArray[i] = ArmrInput.valueOf(inputsParam)) == null)
                throw new InvalidArmrRuleException("unrecognized parameter \"" + inputsParam + "\" for ARMR rule");
        }

        return ArmrPrimitives.newArmrList(inputArray);
    }

    @Override
    protected void validateListEntry(ArmrObject entry, String entryContext) throws InvalidArmrRuleException {
        if (!(entry instanceof ArmrConstant))
            throw new InvalidArmrRuleException(entryContext + " list entries must be constants");
    }

    public List<ArmrConstant> allowedKeys() {
        return Arrays.asList(new ArmrConstant[]{ArmrGeneralConstants.INPUT_KEY});
    }

}
