/*
 * Holds the keywords of library rules as ArmrConstants; ArmrRuleType matches LIBRARY_KEY by
 * equality to name the LIBRARY type.
 */
package renlera.api.constants;

import renlera.api.ArmrConstant;
import renlera.java.ArmrPrimitives;

/**
 * Words of library rules.
 */
public final class ArmrLibraryConstants {
    public static final ArmrConstant LIBRARY_KEY = ArmrPrimitives.newArmrConstant("library");
    public static final ArmrConstant LOAD_KEY = ArmrPrimitives.newArmrConstant("load");

    private ArmrLibraryConstants() {
    }
}
