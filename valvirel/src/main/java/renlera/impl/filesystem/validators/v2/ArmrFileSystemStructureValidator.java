package renlera.impl.filesystem.validators.v2;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.constants.ArmrFileSystemConstants;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrRuleType;
import renlera.api.filesystem.ArmrFileSystemOperation;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.validators.v2.ArmrRuleStructureValidator2_0Plus;

import java.util.List;
import java.util.Map;

/**
 * Validates allowed tokens of Armr rules.
 */
public class ArmrFileSystemStructureValidator extends ArmrRuleStructureValidator2_0Plus {

	/**
	 * @param visitorSymbolTable the table written by the visitor
	 */
	public ArmrFileSystemStructureValidator(Map<String, ArmrList> visitorSymbolTable) {
		super(visitorSymbolTable, ArmrRuleType.FILESYSTEM);
	}

	/**
	 * Validates the semantic link between traversal options and inputs with operations and actions. 
	 * 
	 * @param operation existing operation
	 * @param traversalOptions existing traversal options
	 * @param inputs existing inputs
	 * @param action existing action
	 * @throws InvalidArmrRuleException if validation fails
	 */
	public void crossValidate(ArmrFileSystemOperation operation, 
			List<ArmrConstant> traversalOptions, ArmrList inputs, ArmrAction action) 
					throws InvalidArmrRuleException {
		switch (operation) {
		case READ:
		case WRITE:
			// Traversal options are only meaningful without read or write; mixing them is
			// rejected.
			if (traversalOptions.contains(ArmrFileSystemConstants.RELATIVE_KEY) || traversalOptions.contains(ArmrFileSystemConstants.ABSOLUTE_KEY)) {
				throw new InvalidArmrRuleException(
						getIncompatibleOperationMessage(operation, ArmrFileSystemConstants.TRAVERSAL_KEY));
			}
			// A read or write rule may not declare inputs; isEmpty returns an ArmrBoolean, so it
			// is compared to FALSE rather than negated.
			if (inputs.isEmpty() == ArmrBoolean.FALSE) {
				throw new InvalidArmrRuleException(
						getIncompatibleOperationMessage(operation, ArmrGeneralConstants.INPUT_KEY));
			}
			break;
		case NOOP:
			// A rule with no read, write or traversal declaration has nothing to act on.
			if (traversalOptions.isEmpty()) {
				throw new InvalidArmrRuleException(
						"missing one of \"" + ArmrFileSystemConstants.READ_KEY + "\", " + "\"" + ArmrFileSystemConstants.WRITE_KEY + "\" or \"" 
				+ ArmrFileSystemConstants.TRAVERSAL_KEY + "\" declarations");
			}
			// Traversal-only rules must detect or protect; allow is refused.
			if (action.getActionType() == ArmrActionType.ALLOW) {
				throw new InvalidArmrRuleException("action \"" + ArmrActionType.ALLOW 
						+ "\" is not supported with declaration \"" + ArmrFileSystemConstants.TRAVERSAL_KEY + "\"");
			}
			break;
		default:
			// Every current operation is handled above; the default case exists only to satisfy
			// the switch.
			break;
		}		
	}
	
	/**
	 * Utility method to generate common error message for incompatible declarations.
	 * 
	 * @param op the operation
	 * @param declaration the incompatible rule declaration
	 * @return message
	 */
	private static String getIncompatibleOperationMessage(ArmrFileSystemOperation op, ArmrConstant declaration) {
		return "\"" + op + "\" operation cannot be declared with " + declaration;
	}

}
