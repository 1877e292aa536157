/*
 * Action validator for marshal rules on the 2.0-plus base. It passes the symbol table and the
 * MARSHAL rule type up and allows only the detect and protect keys, so allow, which the library
 * validators accept, is rejected here.
 */
package renlera.impl.marshal.validators.v2;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.core.ArmrRuleType;
import renlera.impl.core.validators.v2.ArmrActionValidator2_0Plus;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ArmrMarshalActionValidator2_0 extends ArmrActionValidator2_0Plus {
    public ArmrMarshalActionValidator2_0(Map<String, ArmrList> visitorSymbolTable) {
        super(visitorSymbolTable, ArmrRuleType.MARSHAL);
    }

    @Override
    public List<ArmrConstant> allowedKeys() {
        // A new list is built on every call.
        return Arrays.asList(ArmrGeneralConstants.DETECT_KEY, ArmrGeneralConstants.PROTECT_KEY);
    }
}
