package renlera.api.patch;

import java.util.Locale;

import renlera.api.ArmrConstant;
import renlera.java.ArmrPrimitives;

/**
 * Where in a function a patch runs, named by the key of its {@code location} declaration.
 */
public enum ArmrPatchType {
    READSITE,
    READ,
    READRETURN,
    WRITESITE,
    WRITE,
    WRITERETURN,
    CALLSITE,
    CALL,
    CALLRETURN,
    ERROR,
    INSTRUCTION,
    LINE,
    ENTRY,
    EXIT;

    private final ArmrConstant name = ArmrPrimitives.newArmrConstant(name().toLowerCase(Locale.ROOT));

    /**
     * Returns the type with the given name, or null when there is none.
     */
    public static ArmrPatchType fromConstant(ArmrConstant name) {
        // Renaming a constant changes the location key that rules must use.
        for (ArmrPatchType type : values()) {
            if (type.name.equals(name)) {
                return type;
            }
        }
        return null;
    }
}
