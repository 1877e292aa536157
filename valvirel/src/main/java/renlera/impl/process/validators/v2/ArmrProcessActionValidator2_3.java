/*
 * Process action validator built on the 2.3-plus base class. It reuses the allow, detect and
 * protect list from ArmrProcessActionValidator, so both versions accept the same action keys.
 */
package renlera.impl.process.validators.v2;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.core.ArmrRuleType;
import renlera.impl.core.validators.v2.ArmrActionValidator2_3Plus;

import java.util.List;
import java.util.Map;

public class ArmrProcessActionValidator2_3
                extends ArmrActionValidator2_3Plus
{
    public ArmrProcessActionValidator2_3(Map<String, ArmrList> visitorSymbolTable)
    {
        super(visitorSymbolTable, ArmrRuleType.PROCESS);
    }

    @Override
    public List<ArmrConstant> allowedKeys()
    {
        return ArmrProcessActionValidator.SUPPORTED_ACTIONS;
    }
}
