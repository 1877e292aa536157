package renlera.api.http;

import renlera.api.ArmrConstant;
import renlera.java.ArmrPrimitives;

/**
 * What an input validation rule checks; toString() gives the name, e.g. {@code parameters}.
 */
public enum ArmrHttpValidationType {
    PARAMETERS("parameters"),
    COOKIES("cookies"),
    HEADERS("headers"),
    METHOD("method");

    private final ArmrConstant name;

    ArmrHttpValidationType(String name) {
        this.name = ArmrPrimitives.newArmrConstant(name);
    }

    public ArmrConstant getName() {
        return name;
    }

    /**
     * Returns the type with the given name, or null when there is none.
     */
    public static ArmrHttpValidationType fromConstant(ArmrConstant name) {
        // Returns null for a null or unknown name; check the result before use.
        for (ArmrHttpValidationType type : values()) {
            if (type.name.equals(name)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Gives the bare word, e.g. parameters, not the enum name PARAMETERS.
     */
    @Override
    public String toString() {
        return name.toString();
    }
}
