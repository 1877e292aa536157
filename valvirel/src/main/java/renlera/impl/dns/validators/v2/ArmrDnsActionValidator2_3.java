/*
 * Checks DNS rule actions with the 2.3+ base rules while keeping the DNS action list unchanged.
 */
package renlera.impl.dns.validators.v2;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.core.ArmrRuleType;
import renlera.impl.core.validators.v2.ArmrActionValidator2_3Plus;

import java.util.List;
import java.util.Map;

public class ArmrDnsActionValidator2_3 extends ArmrActionValidator2_3Plus {

    public ArmrDnsActionValidator2_3(Map<String, ArmrList> visitorSymbolTable) {
        super(visitorSymbolTable, ArmrRuleType.DNS);
    }

    @Override
    public List<ArmrConstant> allowedKeys() {
        // The list is shared, not copied, so both DNS versions accept the same actions.
        return ArmrDnsActionValidator.SUPPORTED_ACTIONS;
    }
}
