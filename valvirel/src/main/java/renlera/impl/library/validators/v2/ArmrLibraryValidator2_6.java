/*
 * Extends the 2.3 library checks with metadata. The metadata validator reads the symbol table's
 * metadata entry. It is fed to the structure validator before the inherited checks run, and its
 * result is added to the same builder afterwards.
 */
package renlera.impl.library.validators.v2;

import renlera.api.ArmrList;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.ValidationError;
import renlera.impl.core.validators.v2.ArmrMetadataValidator;
import renlera.java.builder.ArmrLibraryBuilder;

import java.util.Map;

public class ArmrLibraryValidator2_6 extends ArmrLibraryValidator2_3 {
    private final ArmrMetadataValidator metadataValidator;

    public ArmrLibraryValidator2_6(Map<String, ArmrList> visitorSymbolTable) {
        super(visitorSymbolTable);
        metadataValidator = new ArmrMetadataValidator(visitorSymbolTable.get(ArmrGeneralConstants.METADATA_KEY.toString()));
    }

    @Override
    public ArmrLibraryBuilder validate() throws InvalidArmrRuleException {
        // Must come before super.validate, which runs the structure checks.
        libraryStructureValidator.feedValidators(metadataValidator);
        super.validate();
        try {
            builder.addMetadata(metadataValidator.validateMetadata());
        } catch (ValidationError ve) {
            throw new InvalidArmrRuleException(ve.getMessage(), ve);
        }
        return builder;
    }
}
