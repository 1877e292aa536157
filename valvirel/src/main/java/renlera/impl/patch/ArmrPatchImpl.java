/*
 * A patch rule that carries the function, location and code objects built by the patch validator.
 * It extends ArmrRuleImpl rather than the actionable base, so it holds no action; the rule type,
 * app name, rule name, target OS list and metadata go to the parent constructor. ownValues hands
 * the parent the three fields specific to this rule type.
 */
package renlera.impl.patch;

import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrCode;
import renlera.api.core.ArmrMetadata;
import renlera.api.core.ArmrRuleType;
import renlera.api.patch.ArmrFunction;
import renlera.api.patch.ArmrLocation;
import renlera.api.patch.ArmrPatch;
import renlera.impl.core.ArmrRuleImpl;

/**
 * A {@code patch} rule.
 */
public final class ArmrPatchImpl extends ArmrRuleImpl implements ArmrPatch {

    private final ArmrFunction function;
    private final ArmrLocation location;
    private final ArmrCode code;

    public ArmrPatchImpl(ArmrString appName, ArmrString ruleName, ArmrFunction function, ArmrLocation location, ArmrCode code, ArmrList targetOSList, ArmrMetadata metadata) {
        super(ArmrRuleType.PATCH, appName, ruleName, targetOSList, metadata);
        this.function = function;
        this.location = location;
        this.code = code;
    }

    @Override
    public ArmrFunction getFunction() {
        return function;
    }

    @Override
    public ArmrLocation getLocation() {
        return location;
    }

    @Override
    public ArmrCode getCode() {
        return code;
    }

    @Override
    protected Object[] ownValues() {
        // Lists exactly the fields this class adds, in constructor order.
        return new Object[]{function, location, code};
    }
}
