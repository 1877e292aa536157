/*
 * Supplies the library action validator built on the 2.3-plus action base, with the same allow,
 * detect and protect keys. ArmrLibraryValidator2_3 installs it in place of the 2.0 action
 * validator.
 */
package renlera.impl.library.validators.v2;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.core.ArmrRuleType;
import renlera.impl.core.validators.v2.ArmrActionValidator2_3Plus;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ArmrLibraryActionValidator2_3 extends ArmrActionValidator2_3Plus {
    /**
     * Shared fixed-size list, returned as is by allowedKeys; add or remove on it throws.
     */
    private final static List<ArmrConstant> SUPPORTED_ACTIONS = Arrays.asList(
            ArmrGeneralConstants.ALLOW_KEY,
            ArmrGeneralConstants.DETECT_KEY,
            ArmrGeneralConstants.PROTECT_KEY);

    public ArmrLibraryActionValidator2_3(Map<String, ArmrList> visitorSymbolTable) {
        super(visitorSymbolTable, ArmrRuleType.LIBRARY);
    }

    @Override
    public List<ArmrConstant> allowedKeys() {
        return SUPPORTED_ACTIONS;
    }
}
