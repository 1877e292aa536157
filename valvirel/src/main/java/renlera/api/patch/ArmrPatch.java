package renlera.api.patch;

import renlera.api.core.ArmrRule;

/**
 * Represents a {@code patch} rule: the function to patch, where in it, and the code to run there.
 */
public interface ArmrPatch extends ArmrRule {
    /**
     * The function to patch. The location is resolved within this function.
     */
    ArmrFunction getFunction();

    ArmrLocation getLocation();
}
