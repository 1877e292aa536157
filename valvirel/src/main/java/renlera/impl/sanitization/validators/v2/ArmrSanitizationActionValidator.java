/*
 * Validates the action of a sanitization rule through the 2.0-plus base class and limits the
 * allowed keys to detect and protect. Unlike process rules, allow is not accepted.
 */
package renlera.impl.sanitization.validators.v2;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.core.ArmrRuleType;
import renlera.impl.core.validators.v2.ArmrActionValidator2_0Plus;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ArmrSanitizationActionValidator
        extends ArmrActionValidator2_0Plus
{
    /**
     * A fixed-size list from Arrays.asList, kept private to this class.
     */
    private static final List<ArmrConstant> SUPPORTED_ACTIONS = Arrays.asList(ArmrGeneralConstants.DETECT_KEY,
                                                                              ArmrGeneralConstants.PROTECT_KEY);

    public ArmrSanitizationActionValidator(Map<String, ArmrList> visitorSymbolTable)
    {
        super(visitorSymbolTable, ArmrRuleType.SANITIZATION);
    }

    @Override
    public List<ArmrConstant> allowedKeys()
    {
        return SUPPORTED_ACTIONS;
    }
}
