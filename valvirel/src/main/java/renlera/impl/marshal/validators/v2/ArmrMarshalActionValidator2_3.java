/*
 * Marshal action validator on the 2.3-plus base. It uses the MARSHAL rule type and permits only
 * the detect and protect action keys; allow is not accepted.
 */
package renlera.impl.marshal.validators.v2;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.core.ArmrRuleType;
import renlera.impl.core.validators.v2.ArmrActionValidator2_3Plus;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ArmrMarshalActionValidator2_3 extends ArmrActionValidator2_3Plus {
    public ArmrMarshalActionValidator2_3(Map<String, ArmrList> visitorSymbolTable) {
        super(visitorSymbolTable, ArmrRuleType.MARSHAL);
    }

    @Override
    public List<ArmrConstant> allowedKeys() {
        // Builds a fresh two-element list each time it is asked.
        return Arrays.asList(ArmrGeneralConstants.DETECT_KEY, ArmrGeneralConstants.PROTECT_KEY);
    }
}
