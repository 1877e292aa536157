/*
 * Checks the symbol table of a deprecated http rule in a fixed order. First the keys are checked
 * against the four allowed keys, then validate and action must be present, and finally request
 * must be present. Success yields the REQUEST IO type, and any failure throws
 * InvalidArmrRuleException. The table is held by the superclass and is only read here.
 */
package renlera.impl.http.validators.v1;

import renlera.api.ArmrList;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.constants.ArmrHttpConstants;
import renlera.api.http.ArmrHttpIOType;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.validators.v1.ArmrRuleStructureValidatorUpTo1_5;
import renlera.java.ArmrPrimitives;

import java.util.Map;

@Deprecated
public class ArmrHttpStructureValidatorUpTo1_5 extends ArmrRuleStructureValidatorUpTo1_5 {

    /**
     * These are the keys allowed at the top level of an http rule, and the list's string form also
     * appears in the error message.
     */
    static final ArmrList VALID_HTTP_SYMBOL_TABLE_KEYS = ArmrPrimitives.newArmrList(
            ArmrGeneralConstants.ACTION_KEY,
            ArmrGeneralConstants.HTTP_KEY,
            ArmrHttpConstants.REQUEST_KEY,
            ArmrHttpConstants.VALIDATE_KEY
    );

    /**
     * The table maps key names to lists, and the inherited visitorSymbolTable field used below
     * reads it.
     */
    public ArmrHttpStructureValidatorUpTo1_5(Map<String, ArmrList> visitorSymbolTable) {
        super(visitorSymbolTable);
    }

    public ArmrHttpIOType validateHttpStructure() throws InvalidArmrRuleException {
        // validate allowed keys
        if (keySetContainsInvalidKey(VALID_HTTP_SYMBOL_TABLE_KEYS)) {
            throw new InvalidArmrRuleException("unsupported element found. All http elements must be one of: " + VALID_HTTP_SYMBOL_TABLE_KEYS);
        }

        // calls out if we're missing required items
        ensureMandatoryKeysPresent();

        // validates the request type
        return validateHttpIOType();
    }


    private ArmrHttpIOType validateHttpIOType() throws InvalidArmrRuleException {

        // Lookups use each constant's toString, so the table must be keyed by those string forms.
        if (!visitorSymbolTable.containsKey(ArmrHttpConstants.REQUEST_KEY.toString())) {
            throw new InvalidArmrRuleException("ARMR http rules must contain a \"request\" value");
        }

        // REQUEST is the only IO type this validator returns.
        return ArmrHttpIOType.REQUEST;
    }

    private void ensureMandatoryKeysPresent() throws InvalidArmrRuleException {
        // Missing either key fails, and the message names both, so it does not tell which one was
        // absent.
        if (!visitorSymbolTable.containsKey(ArmrHttpConstants.VALIDATE_KEY.toString()) ||
                !visitorSymbolTable.containsKey(ArmrGeneralConstants.ACTION_KEY.toString())) {
            throw new InvalidArmrRuleException("ARMR http rules must contain both \"action\" and \"validate\"");
        }
    }


}
