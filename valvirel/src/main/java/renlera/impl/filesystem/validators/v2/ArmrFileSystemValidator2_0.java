package renlera.impl.filesystem.validators.v2;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.constants.ArmrFileSystemConstants;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.core.ArmrAction;
import renlera.api.filesystem.ArmrFileSystemOperation;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.Validatable;
import renlera.impl.core.validators.ArmrActionValidator;
import renlera.impl.core.validators.RuleNameValidator;
import renlera.impl.core.validators.TargetOSValidator;
import renlera.impl.core.validators.v2.ArmrInputValidator;
import renlera.impl.interpreter.ArmrInterpreterUtils;
import renlera.java.builder.ArmrFileSystemBuilder;

import java.util.List;
import java.util.Map;

/**
 * Validates the tokens of an Armr version 2.0 filesystem rule.
 */
public class ArmrFileSystemValidator2_0 implements Validatable<ArmrFileSystemBuilder, InvalidArmrRuleException> {
	
	/**
	 * The instance of the builder to be returned to the callers of this class. 
	 */
	protected final ArmrFileSystemBuilder builder = new ArmrFileSystemBuilder();

	/**
	 * Validator for the TargetOS portion of the rule.
	 */
	private final TargetOSValidator targetOSValidator;
	
	/**
	 * Validator for the Structure portion of the rule.
	 */
	protected final ArmrFileSystemStructureValidator structureValidator;

	/**
	 * Validator for the RuleName portion of the rule.
	 */
	private final RuleNameValidator ruleNameValidator;
	
	/**
	 * Validator for the Operation portion of the rule.
	 */
	private final ArmrFileSystemOperationValidator operationValidator;
	
	/**
	 * Validator for the Input portion of the rule.
	 */
	private final ArmrInputValidator inputValidator;
	
	/**
	 * Validator for the Traversal portion of the rule.
	 */
	private final ArmrTraversalValidator traversalValidator; 
	
	/**
	 * Validator for the Action portion of the rule.
	 */
	protected ArmrActionValidator actionValidator;
	
	/**
	 * Constructor
	 */
	public ArmrFileSystemValidator2_0(Map<String, ArmrList> visitorSymbolTable) {
		// The OS value is looked up inside the filesystem declaration's list, not at the top level
		// of the table.
		this.targetOSValidator = new TargetOSValidator(
				ArmrInterpreterUtils.findArmrNamedValue(ArmrGeneralConstants.OS_KEY, visitorSymbolTable.get(ArmrFileSystemConstants.FILESYSTEM_KEY.toString())));
		this.structureValidator = new ArmrFileSystemStructureValidator(visitorSymbolTable);
		this.ruleNameValidator = new RuleNameValidator(visitorSymbolTable.get(ArmrFileSystemConstants.FILESYSTEM_KEY.toString()));
		this.operationValidator = new ArmrFileSystemOperationValidator(visitorSymbolTable);
		this.inputValidator = new ArmrInputValidator(visitorSymbolTable);
		this.traversalValidator = new ArmrTraversalValidator(visitorSymbolTable);
		// Not final, so version subclasses can replace the action validator after this constructor
		// runs.
		this.actionValidator = new ArmrFileSystemActionValidator(visitorSymbolTable);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public ArmrFileSystemBuilder validate() throws InvalidArmrRuleException {
		// Sub-validators are registered before any check, so the allowed-declaration check knows
		// every permitted key.
		this.structureValidator.feedValidators(
				this.operationValidator, this.inputValidator,
				this.traversalValidator, this.actionValidator);
		/*
		 * Validate the 'filesystem' declaration
		 */
		ArmrString ruleName = this.ruleNameValidator.validateRuleName();
		// Runs first so unknown declarations fail before any individual part is validated.
		this.structureValidator.validateAllowedDeclarations(ruleName);
		/*
		 * Validate the 'read'/'write' declaration - If no operations are defined fileoperations = NOOP
		 */
		ArmrFileSystemOperation operation = this.operationValidator.validateOperation();
		/*
		 * Validate the 'traversal' declaration
		 */
		List<ArmrConstant> traversalConfigs = this.traversalValidator.validateTraversalOptions();
		// Relative and absolute may both be set; any other traversal option leaves the builder
		// unchanged.
		for (ArmrConstant config : traversalConfigs) {
			if (config.equals(ArmrFileSystemConstants.RELATIVE_KEY)) {
				this.builder.protectOnRelativePaths();
			} else if (config.equals(ArmrFileSystemConstants.ABSOLUTE_KEY)) {
				this.builder.protectOnAbsolutePaths();
			}
		}
		/*
		 * Not all filesystem rules have input, such as "traversal" rules. Checks if any input was declared
		 */
		ArmrList inputs = this.inputValidator.validateDataInputs();
		/*
		 * Validate the 'action' declaration
		 */
		ArmrAction action = this.actionValidator.validateArmrAction();
		/*
		 * Validate the 'targetOS' declaration
		 */
		ArmrList targetOSList = this.targetOSValidator.validateTargetOSList();
		/*
		 * cross validate all discovered declarations
		 */
		this.structureValidator.crossValidate(operation, traversalConfigs, inputs, action);
		/*
		 * Return the ArmrFileSystemBuilder instance
		 */
		return this.builder.addRuleName(ruleName).addFileOperation(operation)
			.addFilePaths(this.operationValidator.validatePaths(operation, targetOSList))
			.addDataInputs(inputs).addAction(action).addTargetOSList(targetOSList);
	}
	
	
}
