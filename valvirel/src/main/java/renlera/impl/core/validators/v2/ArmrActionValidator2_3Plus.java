package renlera.impl.core.validators.v2;

import renlera.api.ArmrList;
import renlera.api.core.ArmrRuleType;

import java.util.Map;

/**
 * Validates the action declaration of the 2.3 languages on, which add the {@code stacktrace}
 * parameter: {@code protect(message: "...", stacktrace: full)}.
 */
public abstract class ArmrActionValidator2_3Plus extends ArmrActionValidator2_0Plus {

    protected ArmrActionValidator2_3Plus(Map<String, ArmrList> visitorSymbolTable, ArmrRuleType ruleType) {
        super(visitorSymbolTable, ruleType);
    }

    /**
     * Enables the stacktrace branch of validateArmrAction; without it the parameter is unsupported
     * unless a target lookup maps it.
     */
    @Override
    protected boolean supportsStacktrace() {
        return true;
    }
}
