/*
 * Checks the load declaration of a library model. checkLoadOperation fails when the symbol table
 * has nothing under the load key, and allowedKeys names load as the only key this validator
 * covers.
 */
package renlera.impl.library.validators.v2;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.constants.ArmrLibraryConstants;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.validators.FirstClassRuleObjectValidator;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ArmrLibraryOperationValidator implements FirstClassRuleObjectValidator {
    private final Map<String, ArmrList> visitorSymbolTable;

    public ArmrLibraryOperationValidator(Map<String, ArmrList> visitorSymbolTable) {
        this.visitorSymbolTable = visitorSymbolTable;

    }

    public void checkLoadOperation() throws InvalidArmrRuleException {
        // Map.get returns null both for an absent key and for a key mapped to null, so either case
        // counts as a missing load declaration.
        if (visitorSymbolTable.get(ArmrLibraryConstants.LOAD_KEY.toString()) == null) {
            throw new InvalidArmrRuleException("Missing \"load\" declaration for ARMR library model");
        }
    }

    @Override
    public List<ArmrConstant> allowedKeys() {
        // A new single-element list is built on each call, so callers may not rely on getting the
        // same instance.
        return Arrays.asList(ArmrLibraryConstants.LOAD_KEY);
    }
}
