/*
 * Holds the parts of a dns rule while a validator or caller sets them, then hands them to
 * ArmrDnsImpl. Each setter overwrites one field and returns the builder for chaining. Nothing is
 * checked here, and createArmrRule can be called again after further changes.
 */
package renlera.java.builder;

import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrCode;
import renlera.api.core.ArmrMetadata;
import renlera.api.dns.ArmrDns;
import renlera.impl.dns.ArmrDnsImpl;

/**
 * Fluent builder for dns rules.
 */
public class ArmrDnsBuilder implements ArmrRuleBuilder<ArmrDns> {

    /**
     * No field has a default, so any part never set stays null.
     */
    private ArmrString ruleName;
    private ArmrString lookupTarget;
    private ArmrAction action;
    private ArmrList targetOSList;
    private ArmrMetadata metadata;

    @Override
    public ArmrDns createArmrRule(ArmrString appName) {
        // Passes each field as it stands at this call, so an unset part reaches the rule as null.
        return new ArmrDnsImpl(appName, ruleName, lookupTarget, action, targetOSList, metadata);
    }

    @Override
    public ArmrDnsBuilder addRuleName(ArmrString ruleName) {
        this.ruleName = ruleName;
        return this;
    }

    @Override
    public ArmrDnsBuilder addCode(ArmrCode code) {
        // dns rules have no code.
        return this;
    }

    @Override
    public ArmrDnsBuilder addAction(ArmrAction action) {
        this.action = action;
        return this;
    }

    @Override
    public ArmrDnsBuilder addTargetOSList(ArmrList targetOSList) {
        this.targetOSList = targetOSList;
        return this;
    }

    @Override
    public ArmrDnsBuilder addMetadata(ArmrMetadata metadata) {
        this.metadata = metadata;
        return this;
    }

    /**
     * The only dns-specific setter; a second call replaces the first target.
     */
    public ArmrDnsBuilder addLookupTarget(ArmrString lookupTarget) {
        this.lookupTarget = lookupTarget;
        return this;
    }
}
