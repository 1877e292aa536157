/*
 * Collects the parts of a marshal rule and builds an ArmrMarshalImpl from them. Each setter
 * overwrites one field and returns the builder for chaining. The two flags default to FALSE, while
 * every other part stays null until set. createArmrRule reads the fields at call time and can be
 * called again.
 */
package renlera.java.builder;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrCode;
import renlera.api.core.ArmrMetadata;
import renlera.api.marshal.ArmrMarshal;
import renlera.api.marshal.ExternalXmlEntityConfig;
import renlera.impl.marshal.ArmrMarshalImpl;

/**
 * Fluent builder for marshal rules.
 */
public class ArmrMarshalBuilder implements ArmrRuleBuilder<ArmrMarshal> {

    private ArmrString ruleName;
    /**
     * No default here, so the deserialize type list is null until set.
     */
    private ArmrList deserializeTypes;
    private ExternalXmlEntityConfig externalXmlEntityConfig;
    /**
     * Both flags start FALSE, so a rule built without their setters has both off.
     */
    private ArmrBoolean onDenialOfService = ArmrBoolean.FALSE;
    private ArmrBoolean onRemoteCodeExecution = ArmrBoolean.FALSE;
    private ArmrAction action;
    private ArmrList targetOSList;
    private ArmrMetadata metadata;

    @Override
    public ArmrMarshal createArmrRule(ArmrString appName) {
        // Passes the flags after the XML entity config and before the action.
        return new ArmrMarshalImpl(appName, ruleName, deserializeTypes, externalXmlEntityConfig, onDenialOfService, onRemoteCodeExecution, action, targetOSList, metadata);
    }

    @Override
    public ArmrMarshalBuilder addRuleName(ArmrString ruleName) {
        this.ruleName = ruleName;
        return this;
    }

    @Override
    public ArmrMarshalBuilder addCode(ArmrCode code) {
        // marshal rules have no code.
        return this;
    }

    @Override
    public ArmrMarshalBuilder addAction(ArmrAction action) {
        this.action = action;
        return this;
    }

    @Override
    public ArmrMarshalBuilder addTargetOSList(ArmrList targetOSList) {
        this.targetOSList = targetOSList;
        return this;
    }

    @Override
    public ArmrMarshalBuilder addMetadata(ArmrMetadata metadata) {
        this.metadata = metadata;
        return this;
    }

    /**
     * Replaces the whole list rather than appending.
     */
    public ArmrMarshalBuilder addDeserializeTypes(ArmrList deserializeTypes) {
        this.deserializeTypes = deserializeTypes;
        return this;
    }

    /**
     * Stores one config object; a later call replaces it.
     */
    public ArmrMarshalBuilder addExternalXmlEntityConfig(ExternalXmlEntityConfig externalXmlEntityConfig) {
        this.externalXmlEntityConfig = externalXmlEntityConfig;
        return this;
    }

    /**
     * Takes the value to store, so this flag and the remote code execution flag can be set back to
     * FALSE, and null replaces the FALSE default.
     */
    public ArmrMarshalBuilder addDenialOfService(ArmrBoolean onDenialOfService) {
        this.onDenialOfService = onDenialOfService;
        return this;
    }

    public ArmrMarshalBuilder addRemoteCodeExecution(ArmrBoolean onRemoteCodeExecution) {
        this.onRemoteCodeExecution = onRemoteCodeExecution;
        return this;
    }
}
