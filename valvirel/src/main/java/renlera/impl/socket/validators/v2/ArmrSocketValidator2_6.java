/*
 * Adds metadata validation to the 2_3 socket validation. The metadata validator reads the table's
 * metadata entry, is fed to the structure validator before the inherited checks, and adds its
 * result to the shared builder afterwards.
 */
package renlera.impl.socket.validators.v2;

import renlera.api.ArmrList;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.ValidationError;
import renlera.impl.core.validators.v2.ArmrMetadataValidator;
import renlera.java.builder.ArmrSocketBuilder;

import java.util.Map;

public class ArmrSocketValidator2_6 extends ArmrSocketValidator2_3 {

    private final ArmrMetadataValidator metadataValidator;

    public ArmrSocketValidator2_6(Map<String, ArmrList> visitorSymbolTable) {
        super(visitorSymbolTable);

        metadataValidator = new ArmrMetadataValidator(visitorSymbolTable.get(ArmrGeneralConstants.METADATA_KEY.toString()));
    }

    @Override
    public ArmrSocketBuilder validate() throws InvalidArmrRuleException {

        // Fed before super.validate, so it is fed ahead of the operation and action validators.
        structureValidator.feedValidators(metadataValidator);

        // The return value is not used; metadata is added to this.builder below.
        super.validate();

        try {
            this.builder.addMetadata(metadataValidator.validateMetadata());
        } catch (ValidationError ve) {
            // Rewrapped with the same message and cause so callers only need to handle
            // InvalidArmrRuleException.
            throw new InvalidArmrRuleException(ve.getMessage(), ve);
        }

        return this.builder;
    }
}
