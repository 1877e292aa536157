package renlera.java.builder;

import renlera.api.core.ArmrMetadata;
import renlera.impl.core.ArmrMetadataImpl;

/**
 * Builds the metadata of rules made outside a rules file, which have none.
 */
public class ArmrMetadataBuilder implements ArmrObjectBuilder<ArmrMetadata> {

    @Override
    public ArmrMetadata createArmrObject() {
        // Returns ArmrMetadataImpl.EMPTY on every call and never makes new metadata.
        return ArmrMetadataImpl.EMPTY;
    }
}
