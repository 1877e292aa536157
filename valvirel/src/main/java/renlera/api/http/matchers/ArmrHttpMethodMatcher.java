package renlera.api.http.matchers;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;
import renlera.java.ArmrPrimitives;

/**
 * An HTTP method allowed by {@code validate(method: [get, post])}.
 */
public enum ArmrHttpMethodMatcher implements ArmrObject {
    GET("GET"),
    HEAD("HEAD"),
    POST("POST"),
    PUT("PUT"),
    DELETE("DELETE"),
    CONNECT("CONNECT"),
    OPTIONS("OPTIONS"),
    TRACE("TRACE"),
    PATCH("PATCH");

    private final ArmrConstant name;

    /**
     * Each constant stores its wire name as an ArmrConstant so getName needs no conversion.
     */
    ArmrHttpMethodMatcher(String name) {
        this.name = ArmrPrimitives.newArmrConstant(name);
    }

    /**
     * Returns the method as sent on the wire, e.g. {@code GET}.
     */
    public ArmrConstant getName() {
        return name;
    }

    /**
     * Returns the method with the given name in any letter case, or null when there is none.
     */
    public static ArmrHttpMethodMatcher fromConstant(ArmrConstant name) {
        // Name must not be null, since its toString is called. Case is ignored, so "post" and
        // "Post" both give POST.
        for (ArmrHttpMethodMatcher matcher : values()) {
            if (matcher.name.toString().equalsIgnoreCase(name.toString())) {
                return matcher;
            }
        }
        return null;
    }

    /**
     * Prints the wire name, e.g. PATCH, not the enum constant's name.
     */
    @Override
    public String toString() {
        return name.toString();
    }
}
