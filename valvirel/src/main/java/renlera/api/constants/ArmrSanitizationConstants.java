/*
 * Holds the keywords of sanitization rules as ArmrConstants; ArmrRuleType matches SANITIZATION_KEY
 * to name the SANITIZATION type.
 */
package renlera.api.constants;

import renlera.api.ArmrConstant;
import renlera.java.ArmrPrimitives;

/**
 * Words of sanitization rules.
 */
public final class ArmrSanitizationConstants {
    /**
     * Opens the ignore("name", ...) declaration.
     */
    public static final ArmrConstant IGNORE_KEY = ArmrPrimitives.newArmrConstant("ignore");
    public static final ArmrConstant LOGGING_KEY = ArmrPrimitives.newArmrConstant("logging");
    public static final ArmrConstant OFF_KEY = ArmrPrimitives.newArmrConstant("off");
    public static final ArmrConstant ON_KEY = ArmrPrimitives.newArmrConstant("on");
    public static final ArmrConstant SAFE_KEY = ArmrPrimitives.newArmrConstant("safe");
    public static final ArmrConstant SANITIZATION_KEY = ArmrPrimitives.newArmrConstant("sanitization");
    /**
     * UNDETERMINED_KEY, VALUES_KEY and LOGGING_KEY, with SAFE, UNSAFE, ON and OFF as values, spell
     * undetermined(values: safe, logging: on).
     */
    public static final ArmrConstant UNDETERMINED_KEY = ArmrPrimitives.newArmrConstant("undetermined");
    public static final ArmrConstant UNSAFE_KEY = ArmrPrimitives.newArmrConstant("unsafe");
    public static final ArmrConstant VALUES_KEY = ArmrPrimitives.newArmrConstant("values");

    private ArmrSanitizationConstants() {
    }
}
