/*
 * Collects the parts of a socket rule and builds an ArmrSocketImpl from them. Setters overwrite
 * one field each and return the builder for chaining. No field has a default, so anything unset
 * reaches the rule as null.
 */
package renlera.java.builder;

import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrCode;
import renlera.api.core.ArmrMetadata;
import renlera.api.socket.ArmrSocket;
import renlera.api.socket.ArmrSocketOperation;
import renlera.impl.socket.ArmrSocketImpl;

/**
 * Fluent builder for socket rules.
 */
public class ArmrSocketBuilder implements ArmrRuleBuilder<ArmrSocket> {

    private ArmrString ruleName;
    /**
     * The one socket-specific part, null until addSocketOperation is called.
     */
    private ArmrSocketOperation socketOperation;
    private ArmrAction action;
    private ArmrList targetOSList;
    private ArmrMetadata metadata;

    @Override
    public ArmrSocket createArmrRule(ArmrString appName) {
        // Reads the fields at call time, so building again after a setter gives a rule with the
        // new value.
        return new ArmrSocketImpl(appName, ruleName, socketOperation, action, targetOSList, metadata);
    }

    @Override
    public ArmrSocketBuilder addRuleName(ArmrString ruleName) {
        this.ruleName = ruleName;
        return this;
    }

    @Override
    public ArmrSocketBuilder addCode(ArmrCode code) {
        // socket rules have no code.
        return this;
    }

    @Override
    public ArmrSocketBuilder addAction(ArmrAction action) {
        this.action = action;
        return this;
    }

    @Override
    public ArmrSocketBuilder addTargetOSList(ArmrList targetOSList) {
        this.targetOSList = targetOSList;
        return this;
    }

    @Override
    public ArmrSocketBuilder addMetadata(ArmrMetadata metadata) {
        this.metadata = metadata;
        return this;
    }

    /**
     * Overwrites the operation; a later call wins.
     */
    public ArmrSocketBuilder addSocketOperation(ArmrSocketOperation socketOperation) {
        this.socketOperation = socketOperation;
        return this;
    }
}
