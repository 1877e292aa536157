/*
 * Limits the action keys a process rule may use to allow, detect and protect. The inherited
 * 2.0-plus base class does the actual action checking for the PROCESS rule type.
 */
package renlera.impl.process.validators.v2;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.core.ArmrRuleType;
import renlera.impl.core.validators.v2.ArmrActionValidator2_0Plus;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ArmrProcessActionValidator
        extends ArmrActionValidator2_0Plus
{
    /**
     * The list is public so the 2.3 process action validator returns this same list. Arrays.asList
     * gives a fixed-size list, so entries cannot be added or removed.
     */
    public static final List<ArmrConstant>  SUPPORTED_ACTIONS = Arrays.asList(ArmrGeneralConstants.ALLOW_KEY,
                                                                              ArmrGeneralConstants.DETECT_KEY,
                                                                              ArmrGeneralConstants.PROTECT_KEY);

    public ArmrProcessActionValidator(Map<String, ArmrList> visitorSymbolTable)
    {
        super(visitorSymbolTable, ArmrRuleType.PROCESS);
    }

    @Override
    public List<ArmrConstant> allowedKeys()
    {
        return SUPPORTED_ACTIONS;
    }
}
