package renlera.impl.marshal.validators.v2;

import renlera.api.ArmrList;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.ValidationError;
import renlera.impl.core.validators.v2.ArmrMetadataValidator;
import renlera.java.builder.ArmrMarshalBuilder;

import java.util.Map;

/**
 * Validates a marshal rule of the 2.6 language on, which adds the metadata declaration.
 */
public class ArmrMarshalValidator2_6 extends ArmrMarshalValidator2_3 {

    private final ArmrMetadataValidator metadataValidator;

    public ArmrMarshalValidator2_6(Map<String, ArmrList> visitorSymbolTable) {
        super(visitorSymbolTable);
        // The metadata declaration may be absent. The lookup then gives null, which is passed on
        // as is.
        this.metadataValidator = new ArmrMetadataValidator(visitorSymbolTable.get(ArmrGeneralConstants.METADATA_KEY.toString()));
    }

    @Override
    public ArmrMarshalBuilder validate() throws InvalidArmrRuleException {
        // Fed before super.validate() so the structure check there accepts the metadata declaration.
        structureValidator.feedValidators(metadataValidator);
        // The return value is ignored, because it is the same builder field.
        super.validate();
        try {
            // Metadata is checked last, so body, action and OS errors are reported before it.
            builder.addMetadata(metadataValidator.validateMetadata());
        } catch (ValidationError ve) {
            // Wraps the error so validate() throws only InvalidArmrRuleException, with the
            // original kept as the cause.
            throw new InvalidArmrRuleException(ve.getMessage(), ve);
        }
        return builder;
    }
}
