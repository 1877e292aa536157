package renlera.impl.core.validators.v1;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.java.ArmrPrimitives;

import java.util.Map;

/**
 * Base of the structure validators of the 1.x languages, which check the declarations of a rule
 * against a fixed list.
 */
@Deprecated
public abstract class ArmrRuleStructureValidatorUpTo1_5 {

    /**
     * Maps each declaration name to its parameter list.
     */
    protected final Map<String, ArmrList> visitorSymbolTable;

    protected ArmrRuleStructureValidatorUpTo1_5(Map<String, ArmrList> visitorSymbolTable) {
        this.visitorSymbolTable = visitorSymbolTable;
    }

    /**
     * True when the rule has a declaration (or is a rule type) that is not in the given list.
     */
    protected boolean keySetContainsInvalidKey(ArmrList validKeys) {
        for (String key : visitorSymbolTable.keySet()) {
            // Each key is wrapped as a constant before the lookup; an empty symbol table returns
            // false.
            if (validKeys.contains(ArmrPrimitives.newArmrConstant(key)) == ArmrBoolean.FALSE) {
                // Stops at the first unknown key.
                return true;
            }
        }
        return false;
    }
}
