/*
 * Adds the rule's action to the fields ArmrRuleImpl compares, so two rules that differ only in
 * their action are unequal.
 */
package renlera.impl.core;

import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrMetadata;
import renlera.api.core.ArmrRuleType;

/**
 * Base of the rule implementations that carry an action; the action takes part in equality.
 */
public abstract class ArmrActionableRuleImpl extends ArmrRuleImpl implements ArmrActionableRule {

    private final ArmrAction action;

    protected ArmrActionableRuleImpl(ArmrRuleType ruleType, ArmrString appName, ArmrString ruleName,
                                     ArmrAction action, ArmrList targetOSList, ArmrMetadata metadata) {
        super(ruleType, appName, ruleName, targetOSList, metadata);
        this.action = action;
    }

    @Override
    public ArmrAction getAction() {
        return action;
    }

    @Override
    public boolean equals(Object obj) {
        // The cast holds because ArmrRuleImpl.equals has already required both objects to be of
        // the same class. The action must be non-null.
        return super.equals(obj) && action.equals(((ArmrActionableRuleImpl) obj).action);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + action.hashCode();
    }
}
