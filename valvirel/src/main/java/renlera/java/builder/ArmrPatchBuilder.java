/*
 * Collects the parts of a patch rule and builds an ArmrPatchImpl from them. Unlike the other rule
 * builders here it keeps the code and discards the action. Setters overwrite one field each and
 * return the builder for chaining, and no field has a default.
 */
package renlera.java.builder;

import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrCode;
import renlera.api.core.ArmrMetadata;
import renlera.api.patch.ArmrFunction;
import renlera.api.patch.ArmrLocation;
import renlera.api.patch.ArmrPatch;
import renlera.impl.patch.ArmrPatchImpl;

/**
 * Fluent builder for patch rules.
 */
public class ArmrPatchBuilder implements ArmrRuleBuilder<ArmrPatch> {

    private ArmrString ruleName;
    private ArmrFunction function;
    private ArmrLocation location;
    private ArmrList targetOSList;
    private ArmrMetadata metadata;
    /**
     * Filled by addCode; every field stays null until its setter is called.
     */
    private ArmrCode code;

    @Override
    public ArmrPatch createArmrRule(ArmrString appName) {
        // There is no action argument; code goes in before the OS list.
        return new ArmrPatchImpl(appName, ruleName, function, location, code, targetOSList, metadata);
    }

    @Override
    public ArmrPatchBuilder addRuleName(ArmrString ruleName) {
        this.ruleName = ruleName;
        return this;
    }

    @Override
    public ArmrPatchBuilder addCode(ArmrCode code) {
        this.code = code;
        return this;
    }

    /**
     * The given action is dropped, so setting one never changes the built rule.
     */
    @Override
    public ArmrPatchBuilder addAction(ArmrAction action) {
        // patch rules have no action.
        return this;
    }

    @Override
    public ArmrPatchBuilder addTargetOSList(ArmrList targetOSList) {
        this.targetOSList = targetOSList;
        return this;
    }

    @Override
    public ArmrPatchBuilder addMetadata(ArmrMetadata metadata) {
        this.metadata = metadata;
        return this;
    }

    /**
     * Overwrites the function; a later call wins.
     */
    public ArmrPatchBuilder addFunction(ArmrFunction function) {
        this.function = function;
        return this;
    }

    /**
     * Overwrites the location; a later call wins.
     */
    public ArmrPatchBuilder addLocation(ArmrLocation location) {
        this.location = location;
        return this;
    }
}
