/*
 * Adds a metadata step to 2.3 process validation. The metadata validator is fed to the structure
 * validator, the inherited checks run and fill the builder, and then validated metadata is added
 * to that same builder.
 */
package renlera.impl.process.validators.v2;

import renlera.api.ArmrList;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.ValidationError;
import renlera.impl.core.validators.v2.ArmrMetadataValidator;
import renlera.java.builder.ArmrProcessBuilder;

import java.util.Map;

/**
 * Process validator that also validates the {@code Metadata} declaration.
 */
public class ArmrProcessValidator2_6
        extends ArmrProcessValidator2_3
{
    private final ArmrMetadataValidator metadataValidator;

    public ArmrProcessValidator2_6(Map<String, ArmrList> visitorSymbolTable)
    {
        super(visitorSymbolTable);
        this.metadataValidator = new ArmrMetadataValidator(visitorSymbolTable.get(ArmrGeneralConstants.METADATA_KEY.toString()));
    }

    @Override
    public ArmrProcessBuilder validate()
            throws InvalidArmrRuleException
    {
        // Fed before super.validate(), which calls validateAllowedDeclarations, so that check
        // already includes the metadata validator.
        this.structureValidator.feedValidators(this.metadataValidator);
        super.validate();
        try
        {
            this.builder.addMetadata(this.metadataValidator.validateMetadata());
        }
        catch (ValidationError ve)
        {
            // A ValidationError from metadata is rewrapped so callers only see
            // InvalidArmrRuleException, with the original error kept as the cause.
            throw new InvalidArmrRuleException(ve.getMessage(), ve);
        }
        return this.builder;
    }
}
