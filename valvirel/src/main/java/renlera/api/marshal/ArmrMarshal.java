package renlera.api.marshal;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.core.ArmrActionableRule;

/**
 * Represents a {@code marshal} rule: either {@code deserialize(java, rce: on, dos: on)} or
 * {@code xxe(...)}.
 */
public interface ArmrMarshal extends ArmrActionableRule {
    /**
     * Returns the types of the {@code deserialize} declaration, or null when there is none.
     */
    ArmrList getArmrDeserializeTypes();

    /**
     * Returns the {@code xxe} configuration, or null when there is none.
     */
    ExternalXmlEntityConfig getExternalXmlEntityConfig();

    /**
     * Reflects dos: on of the deserialize declaration.
     */
    ArmrBoolean onDenialOfService();

    /**
     * Reflects rce: on of the deserialize declaration.
     */
    ArmrBoolean onRemoteCodeExecution();
}
