/*
 * Checks that a process rule declares an execute operation by looking it up in the visitor's
 * symbol table. It reports execute as the only operation key it accepts.
 */
package renlera.impl.process.validators.v2;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.constants.ArmrProcessConstants;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.validators.FirstClassRuleObjectValidator;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ArmrProcessOperationValidator
        implements FirstClassRuleObjectValidator
{
    private final Map<String, ArmrList> visitorSymbolTable;

    public ArmrProcessOperationValidator(Map<String, ArmrList> visitorSymbolTable)
    {
        this.visitorSymbolTable = visitorSymbolTable;
    }

    public void checkExecuteOperation()
            throws InvalidArmrRuleException
    {
        // The key is the string form of the constant. An absent entry and an entry mapped to null
        // both count as undeclared and stop validation with an exception.
        if (this.visitorSymbolTable.get(ArmrProcessConstants.EXECUTE_KEY.toString()) == null)
                throw new InvalidArmrRuleException("Missing \"execute\" declaration for ARMR library model");
    }

    @Override
    public List<ArmrConstant> allowedKeys()
    {
        return Arrays.asList(ArmrProcessConstants.EXECUTE_KEY);
    }
}
