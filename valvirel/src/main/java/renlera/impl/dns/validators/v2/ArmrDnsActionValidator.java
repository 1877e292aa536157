/*
 * Checks the action of a DNS rule with the 2.0+ action rules, accepting only the protect, allow
 * and detect keywords.
 */
package renlera.impl.dns.validators.v2;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.core.ArmrRuleType;
import renlera.impl.core.validators.v2.ArmrActionValidator2_0Plus;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ArmrDnsActionValidator extends ArmrActionValidator2_0Plus {

    /**
     * The 2.3 DNS action validator reads this same list, so editing it changes the accepted
     * actions for both.
     */
    public static final List<ArmrConstant> SUPPORTED_ACTIONS = Arrays.asList(
            ArmrGeneralConstants.PROTECT_KEY,
            ArmrGeneralConstants.ALLOW_KEY,
            ArmrGeneralConstants.DETECT_KEY
    );

    public ArmrDnsActionValidator(Map<String, ArmrList> visitorSymbolTable) {
        super(visitorSymbolTable, ArmrRuleType.DNS);
    }

    @Override
    public List<ArmrConstant> allowedKeys() {
        return SUPPORTED_ACTIONS;
    }
}
