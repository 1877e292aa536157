/*
 * A sanitization rule holding the optional ignore names, the request URI paths and the setting for
 * undetermined values, with the action, name, target OS list and metadata kept by
 * ArmrActionableRuleImpl. hasIgnore reports whether an ignore was given, and the two undetermined
 * queries delegate to the ArmrUndetermined object.
 */
package renlera.impl.sanitization;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrMetadata;
import renlera.api.core.ArmrRuleType;
import renlera.api.sanitization.ArmrIgnore;
import renlera.api.sanitization.ArmrSanitization;
import renlera.api.sanitization.ArmrUndetermined;
import renlera.impl.core.ArmrActionableRuleImpl;

/**
 * A {@code sanitization} rule.
 */
public final class ArmrSanitizationImpl extends ArmrActionableRuleImpl implements ArmrSanitization {

    private final ArmrIgnore ignore;
    /**
     * An empty list when the rule gives no request declaration.
     */
    private final ArmrList uriPaths;
    private final ArmrUndetermined undetermined;

    public ArmrSanitizationImpl(ArmrString appName, ArmrString ruleName, ArmrIgnore ignore, ArmrList uriPaths, ArmrUndetermined undetermined, ArmrAction action, ArmrList targetOSList, ArmrMetadata metadata) {
        super(ArmrRuleType.SANITIZATION, appName, ruleName, action, targetOSList, metadata);
        this.ignore = ignore;
        this.uriPaths = uriPaths;
        this.undetermined = undetermined;
    }

    @Override
    public ArmrIgnore getIgnore() {
        return ignore;
    }

    @Override
    public ArmrList getUriPaths() {
        return uriPaths;
    }

    @Override
    public ArmrBoolean hasIgnore() {
        // ignore is null when the rule has no ignore declaration, which is what this checks.
        return ArmrBoolean.valueOf(ignore != null);
    }

    @Override
    public ArmrBoolean areUndeterminedValuesSafe() {
        // Both undetermined queries read the object built from the undetermined declaration.
        return undetermined.isSafe();
    }

    @Override
    public ArmrBoolean isUndeterminedValuesLoggingOn() {
        return undetermined.shouldLog();
    }

    @Override
    protected Object[] ownValues() {
        // The three fields specific to this rule type, in constructor order.
        return new Object[]{ignore, uriPaths, undetermined};
    }
}
