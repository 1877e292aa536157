/*
 * Restricts filesystem rule actions to the allow, detect and protect keys. It hands the shared
 * symbol table and the FILESYSTEM rule type to the 2.0-plus base validator, and reports those keys
 * through allowedKeys.
 */
package renlera.impl.filesystem.validators.v2;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.core.ArmrRuleType;
import renlera.impl.core.validators.v2.ArmrActionValidator2_0Plus;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Validates allowed actions of Armr rules.
 */
public class ArmrFileSystemActionValidator extends ArmrActionValidator2_0Plus {
	
	/**
	 * Supported actions.
	 */
	public static final List<ArmrConstant> SUPPORTED_ACTIONS = 
			Arrays.asList(ArmrGeneralConstants.ALLOW_KEY, ArmrGeneralConstants.DETECT_KEY, ArmrGeneralConstants.PROTECT_KEY);

	public ArmrFileSystemActionValidator(Map<String, ArmrList> visitorSymbolTable) {
		super(visitorSymbolTable, ArmrRuleType.FILESYSTEM);
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public List<ArmrConstant> allowedKeys() {
		// The same fixed-size list from Arrays.asList comes back on every call, so callers cannot
		// add or remove entries.
		return SUPPORTED_ACTIONS;
	}

}
