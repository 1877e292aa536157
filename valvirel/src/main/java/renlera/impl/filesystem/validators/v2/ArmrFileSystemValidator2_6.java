/*
 * Adds metadata to 2.3 filesystem validation. The constructor builds a metadata validator from the
 * symbol table's metadata entry. Validate registers it with the structure validator, runs the
 * inherited checks, then adds the validated metadata to the shared builder.
 */
package renlera.impl.filesystem.validators.v2;

import renlera.api.ArmrList;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.ValidationError;
import renlera.impl.core.validators.v2.ArmrMetadataValidator;
import renlera.java.builder.ArmrFileSystemBuilder;

import java.util.Map;

/**
 * Validates the tokens of an Armr version 2.6 filesystem rule.
 */
public class ArmrFileSystemValidator2_6 extends ArmrFileSystemValidator2_3 {
	
	/**
	 * Validator for the metadata portion of the rule.
	 */
	private final ArmrMetadataValidator metadataValidator;
	
	/**
	 * Constructor.
	 */
	public ArmrFileSystemValidator2_6(Map<String, ArmrList> visitorSymbolTable) {
		super(visitorSymbolTable);
		this.metadataValidator = 
				new ArmrMetadataValidator(visitorSymbolTable.get(ArmrGeneralConstants.METADATA_KEY.toString()));		
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public ArmrFileSystemBuilder validate() throws InvalidArmrRuleException {
		// Registered before super.validate() so the structure validator already holds the metadata
		// validator when the inherited checks run.
		this.structureValidator.feedValidators(this.metadataValidator);
		super.validate();
		try {
			// Metadata is added only after every inherited check has passed.
			this.builder.addMetadata(this.metadataValidator.validateMetadata());
		} catch (ValidationError ve) {
			// Wraps ValidationError so callers only see InvalidArmrRuleException, with the
			// original kept as the cause.
			throw new InvalidArmrRuleException(ve.getMessage(), ve);
		}
		return this.builder;
	}

}
