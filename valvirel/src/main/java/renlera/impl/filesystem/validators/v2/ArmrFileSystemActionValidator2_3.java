/*
 * Gives the 2.3-plus action validator for filesystem rules the same allow, detect and protect list
 * as the 2.0 validator.
 */
package renlera.impl.filesystem.validators.v2;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.core.ArmrRuleType;
import renlera.impl.core.validators.v2.ArmrActionValidator2_3Plus;

import java.util.List;
import java.util.Map;

/**
 * Validates allowed actions of Armr rules.
 */
public class ArmrFileSystemActionValidator2_3 extends ArmrActionValidator2_3Plus {

	public ArmrFileSystemActionValidator2_3(Map<String, ArmrList> visitorSymbolTable) {
		super(visitorSymbolTable, ArmrRuleType.FILESYSTEM);
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public List<ArmrConstant> allowedKeys() {
		// Reuses the shared constant rather than a copy, so any change to that list applies to
		// both versions.
		return ArmrFileSystemActionValidator.SUPPORTED_ACTIONS;
	}

}
