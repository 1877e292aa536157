package renlera.api.core;

import renlera.api.ArmrConstant;
import renlera.api.constants.ArmrGeneralConstants;

/**
 * The kinds of action, named by the declaration that gives the action.
 */
public enum ArmrActionType {
    ALLOW(ArmrGeneralConstants.ALLOW_KEY),
    DETECT(ArmrGeneralConstants.DETECT_KEY),
    PROTECT(ArmrGeneralConstants.PROTECT_KEY);

    private final ArmrConstant name;

    /**
     * Reuses the shared words, so each type's name equals the general allow, detect or protect
     * constant.
     */
    ArmrActionType(ArmrConstant name) {
        this.name = name;
    }

    public ArmrConstant getName() {
        return name;
    }

    /**
     * Returns the action type declared with the given name, or null when there is none.
     */
    public static ArmrActionType fromConstant(ArmrConstant name) {
        // Returns null for a null or unknown name, unlike ArmrRuleType.fromConstant, which throws.
        for (ArmrActionType type : values()) {
            if (type.name.equals(name)) {
                return type;
            }
        }
        return null;
    }
}
