package renlera.api.core;

import renlera.api.ArmrConstant;
import renlera.java.ArmrPrimitives;

/**
 * What an action with an attribute acts on.
 */
public enum ArmrActionTarget {
    CONNECTION("connection"),
    HTTP_RESPONSE("http-response");

    private final ArmrConstant name;

    ArmrActionTarget(String name) {
        // Kept as a constant so that matching goes by text, like the other ARMR words.
        this.name = ArmrPrimitives.newArmrConstant(name);
    }

    /**
     * Returns the target with the given name, or null when there is none.
     */
    public static ArmrActionTarget fromConstant(ArmrConstant name) {
        // A null or unmatched name returns null; callers must check the result.
        for (ArmrActionTarget target : values()) {
            if (target.name.equals(name)) {
                return target;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return name.toString();
    }
}
