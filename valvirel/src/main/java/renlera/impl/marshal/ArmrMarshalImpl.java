/*
 * Holds a validated marshal rule: its deserialize types, external XML entity configuration and the
 * denial-of-service and remote-code-execution switches, while the common rule parts go to the
 * actionable-rule parent with the MARSHAL type. Each field is set once in the constructor and
 * returned as stored by its getter; nothing is checked here, so null arguments are kept as they
 * are.
 */
package renlera.impl.marshal;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrMetadata;
import renlera.api.core.ArmrRuleType;
import renlera.api.marshal.ArmrMarshal;
import renlera.api.marshal.ExternalXmlEntityConfig;
import renlera.impl.core.ArmrActionableRuleImpl;

/**
 * A {@code marshal} rule: {@code deserialize(java, rce: on, dos: on)} or {@code xxe(...)}.
 */
public final class ArmrMarshalImpl extends ArmrActionableRuleImpl implements ArmrMarshal {

    private final ArmrList armrDeserializeTypes;
    private final ExternalXmlEntityConfig externalXmlEntityConfig;
    /**
     * ArmrBoolean values as given to the constructor, returned as they are by onDenialOfService()
     * and onRemoteCodeExecution().
     */
    private final ArmrBoolean onDenialOfService;
    private final ArmrBoolean onRemoteCodeExecution;

    public ArmrMarshalImpl(ArmrString appName, ArmrString ruleName, ArmrList armrDeserializeTypes, ExternalXmlEntityConfig externalXmlEntityConfig, ArmrBoolean onDenialOfService, ArmrBoolean onRemoteCodeExecution, ArmrAction action, ArmrList targetOSList, ArmrMetadata metadata) {
        super(ArmrRuleType.MARSHAL, appName, ruleName, action, targetOSList, metadata);
        this.armrDeserializeTypes = armrDeserializeTypes;
        this.externalXmlEntityConfig = externalXmlEntityConfig;
        this.onDenialOfService = onDenialOfService;
        this.onRemoteCodeExecution = onRemoteCodeExecution;
    }

    @Override
    public ArmrList getArmrDeserializeTypes() {
        return armrDeserializeTypes;
    }

    @Override
    public ExternalXmlEntityConfig getExternalXmlEntityConfig() {
        return externalXmlEntityConfig;
    }

    @Override
    public ArmrBoolean onDenialOfService() {
        return onDenialOfService;
    }

    @Override
    public ArmrBoolean onRemoteCodeExecution() {
        return onRemoteCodeExecution;
    }

    @Override
    protected Object[] ownValues() {
        // The four values this rule type adds to the common ones, in field order.
        return new Object[]{armrDeserializeTypes, externalXmlEntityConfig, onDenialOfService, onRemoteCodeExecution};
    }
}
