package renlera.impl.filesystem.validators.v2;

import renlera.api.ArmrList;

import java.util.Map;

/**
 * Validates the tokens of an Armr version 2.3 filesystem rule.
 */
public class ArmrFileSystemValidator2_3 extends ArmrFileSystemValidator2_0 {
	
	/**
	 * Constructor.
	 */
	public ArmrFileSystemValidator2_3(Map<String, ArmrList> visitorSymbolTable) {
		super(visitorSymbolTable);
		// Replaces the 2.0 action validator set by the superclass; this must follow super, which
		// assigns the 2.0 one.
		this.actionValidator = new ArmrFileSystemActionValidator2_3(visitorSymbolTable);			
	}
	
}
