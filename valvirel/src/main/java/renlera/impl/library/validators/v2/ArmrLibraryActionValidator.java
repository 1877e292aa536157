/*
 * Supplies the action validator for library rules checked by the 2.0-plus action base. It hands
 * the symbol table and the LIBRARY rule type to the base class and limits the allowed action keys
 * to allow, detect and protect.
 */
package renlera.impl.library.validators.v2;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.core.ArmrRuleType;
import renlera.impl.core.validators.v2.ArmrActionValidator2_0Plus;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ArmrLibraryActionValidator extends ArmrActionValidator2_0Plus {
    /**
     * One fixed-size list shared by every instance and returned by each allowedKeys call;
     * Arrays.asList rejects add and remove on it.
     */
    private final static List<ArmrConstant> SUPPORTED_ACTIONS = Arrays.asList(
            ArmrGeneralConstants.ALLOW_KEY,
            ArmrGeneralConstants.DETECT_KEY,
            ArmrGeneralConstants.PROTECT_KEY);

    public ArmrLibraryActionValidator(Map<String, ArmrList> visitorSymbolTable) {
        super(visitorSymbolTable, ArmrRuleType.LIBRARY);
    }

    @Override
    public List<ArmrConstant> allowedKeys() {
        return SUPPORTED_ACTIONS;
    }
}
