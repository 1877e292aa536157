package renlera.java.builder;

import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrCode;
import renlera.api.core.ArmrMetadata;
import renlera.api.core.ArmrRule;

/**
 * Collects the validated parts of a rule and builds it. The validators fill one builder per rule;
 * the setters return the builder so calls can be chained.
 *
 * @param <T> the rule built
 */
public interface ArmrRuleBuilder<T extends ArmrRule> {
    /**
     * Builds the rule for the app of the given name.
     */
    T createArmrRule(ArmrString appName);

    ArmrRuleBuilder<T> addRuleName(ArmrString ruleName);

    /**
     * A builder whose rule type has no code, or no action, accepts the call and drops the value.
     * This lets every setter here be called on any builder.
     */
    ArmrRuleBuilder<T> addCode(ArmrCode code);

    ArmrRuleBuilder<T> addAction(ArmrAction action);

    ArmrRuleBuilder<T> addTargetOSList(ArmrList targetOSList);

    ArmrRuleBuilder<T> addMetadata(ArmrMetadata metadata);
}
