package renlera.impl.filesystem.validators.v2;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.constants.ArmrFileSystemConstants;
import renlera.api.filesystem.ArmrFileSystemOperation;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.validators.FirstClassRuleObjectValidator;
import renlera.impl.core.validators.v2.ArmrPathValidator;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Validates operations.
 */
public class ArmrFileSystemOperationValidator implements FirstClassRuleObjectValidator {

	/**
	 * The symbol table built up by the visitor.
	 */
	private final Map<String, ArmrList> visitorSymbolTable;
	
	/**
	 * The path validator
	 */
	private final ArmrPathValidator pathValidator;
	
	/**
	 * Constructor.
	 */
	public ArmrFileSystemOperationValidator(Map<String, ArmrList> visitorSymbolTable) {
		this.visitorSymbolTable = visitorSymbolTable;
		// The path validator reads the same symbol table, so operation keys and their paths come
		// from one source.
		this.pathValidator = new ArmrPathValidator(visitorSymbolTable);
	}

	/**
	 * Validates the fileoperation portion of Armr rules
	 * 
	 * @return returns ArmrFileSystemOperation.READ, ArmrFileSystemOperation.WRITE or 
	 * ArmrFileSystemOperation.NOOP depending on which the filesystem rule declares;
	 * NOOP if neither "read" nor "write" is declared
	 * @throws InvalidArmrRuleException if the filesystem rule declares both "read" and "write"
	 */
	public ArmrFileSystemOperation validateOperation() throws InvalidArmrRuleException {
		// Null here means "read not seen yet"; it is never returned.
		ArmrFileSystemOperation operation = null;
		// check if read is defined
		if (this.visitorSymbolTable.containsKey(ArmrFileSystemConstants.READ_KEY.toString())) {
			operation = ArmrFileSystemOperation.READ;
		}
		// check if write is defined
		if (this.visitorSymbolTable.containsKey(ArmrFileSystemConstants.WRITE_KEY.toString())) {
			if (operation != null) {
				// Declaring both read and write is rejected rather than picking one.
				throw new InvalidArmrRuleException("ARMR filesystem rules must contain only one of \"" + ArmrFileSystemConstants.READ_KEY + "\" or \""
						+ ArmrFileSystemConstants.WRITE_KEY + "\"");
			} else {
				// Write alone returns at once; the read check above already ruled out both being
				// present.
				return ArmrFileSystemOperation.WRITE;
			}
		}
		if (operation == null) {
			// Neither key present gives NOOP, which later requires a traversal declaration.
			return ArmrFileSystemOperation.NOOP;
		}
		return ArmrFileSystemOperation.READ;
	}
	
	/**
	 * Validates the operation paths for Armr rules.
	 * 
	 * @param operation the file operation 
	 * @return returns a set of paths for performing file operations, empty for NOOP
	 * @throws InvalidArmrRuleException if path validation fails
	 */
	public ArmrList validatePaths(ArmrFileSystemOperation operation, ArmrList targetOSList) 
					throws InvalidArmrRuleException {
		if (operation == ArmrFileSystemOperation.NOOP) {
			// NOOP rules carry no paths, so the path validator is skipped and an empty list is
			// returned.
			return ArmrList.EMPTY;
		} else {
			// The operation name is used as the symbol-table key whose paths are validated, for
			// example the "read" entry.
			return this.pathValidator.validatePaths(operation.getName(), targetOSList);
		}
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public List<ArmrConstant> allowedKeys() {
		return Arrays.asList(ArmrFileSystemConstants.READ_KEY, ArmrFileSystemConstants.WRITE_KEY);
	}

}
