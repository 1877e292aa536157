package renlera.impl.sanitization.validators.v2;

import renlera.api.ArmrList;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.ValidationError;
import renlera.impl.core.validators.v2.ArmrMetadataValidator;
import renlera.java.builder.ArmrSanitizationBuilder;

import java.util.Map;

/**
 * Validates a sanitization rule of the 2.6 and 2.7 languages, which add the metadata declaration.
 */
public class ArmrSanitizationValidator2_6 extends ArmrSanitizationValidator2_3 {

    private final ArmrMetadataValidator metadataValidator;

    public ArmrSanitizationValidator2_6(Map<String, ArmrList> visitorSymbolTable) {
        super(visitorSymbolTable);
        // Metadata is an optional declaration, so the lookup may give null.
        this.metadataValidator = new ArmrMetadataValidator(visitorSymbolTable.get(ArmrGeneralConstants.METADATA_KEY.toString()));
    }

    @Override
    public ArmrSanitizationBuilder validate() throws InvalidArmrRuleException {
        // Fed before super.validate() so the structure check there accepts the metadata declaration.
        structureValidator.feedValidators(metadataValidator);
        super.validate();
        try {
            // Runs after super.validate() so the metadata goes on the builder already holding the
            // other parts.
            builder.addMetadata(metadataValidator.validateMetadata());
        } catch (ValidationError ve) {
            // Rewraps the error so callers see only InvalidArmrRuleException, keeping the cause.
            throw new InvalidArmrRuleException(ve.getMessage(), ve);
        }
        return builder;
    }
}
