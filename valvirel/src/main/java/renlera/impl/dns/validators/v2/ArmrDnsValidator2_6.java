/*
 * Adds a metadata section to 2.3 DNS validation: the metadata helper is registered with the
 * structure validator before the parent's checks run, and its result goes into the same builder
 * afterward.
 */
package renlera.impl.dns.validators.v2;

import renlera.api.ArmrList;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.ValidationError;
import renlera.impl.core.validators.v2.ArmrMetadataValidator;
import renlera.java.builder.ArmrDnsBuilder;

import java.util.Map;

public class ArmrDnsValidator2_6 extends ArmrDnsValidator2_3 {

    private final ArmrMetadataValidator metadataValidator;

    public ArmrDnsValidator2_6(Map<String, ArmrList> visitorSymbolTable) {
        super(visitorSymbolTable);
        this.metadataValidator = new ArmrMetadataValidator(visitorSymbolTable.get(ArmrGeneralConstants.METADATA_KEY.toString()));
    }

    @Override
    public ArmrDnsBuilder validate() throws InvalidArmrRuleException {
        this.structureValidator.feedValidators(metadataValidator);
        // The returned builder is ignored because it is this.builder, which is returned below.
        super.validate();
        try {
            this.builder.addMetadata(this.metadataValidator.validateMetadata());
        } catch (ValidationError ve) {
            throw new InvalidArmrRuleException(ve.getMessage(), ve);
        }
        return this.builder;
    }
}
