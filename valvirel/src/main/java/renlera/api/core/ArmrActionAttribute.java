package renlera.api.core;

import renlera.api.ArmrConstant;
import renlera.java.ArmrPrimitives;

/**
 * What an action with an attribute does to its target: {@code secure} and {@code upgrade-tls}
 * connections, {@code set-header} and {@code new-response} on HTTP responses.
 */
public enum ArmrActionAttribute {
    SECURE("secure"),
    UPGRADE_TLS("upgrade-tls"),
    SET_HEADER("set-header"),
    NEW_RESPONSE("new-response");

    private final ArmrConstant name;

    ArmrActionAttribute(String name) {
        // Kept as a constant so that lookups compare it by text with parsed words.
        this.name = ArmrPrimitives.newArmrConstant(name);
    }

    /**
     * Returns the attribute with the given name, or null when there is none.
     */
    public static ArmrActionAttribute fromConstant(ArmrConstant name) {
        // Linear scan over the four values. A null or unknown name matches none, so the result is
        // null, never an exception.
        for (ArmrActionAttribute attribute : values()) {
            if (attribute.name.equals(name)) {
                return attribute;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return name.toString();
    }
}
