/*
 * Lists the built-in matchers of validate(..., matchers: [...]), each holding its hyphenated name
 * as an ArmrConstant; fromConstant maps a name back to its matcher and toString gives the name.
 */
package renlera.api.http.matchers;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;
import renlera.java.ArmrPrimitives;

/**
 * The built-in matchers of {@code validate(..., matchers: [...])}.
 */
public enum ArmrPatternMatcher implements ArmrObject {
    ALPHANUMERIC("alphanumeric"),
    INTEGER("integer"),
    INTEGER_POSITIVE("integer-positive"),
    INTEGER_UNSIGNED("integer-unsigned"),
    HTML_ATTRIBUTE_UNQUOTED("html-attribute-unquoted"),
    HTML_TEXT("html-text"),
    HTML_NO_SINGLE_QUOTES("html-no-single-quotes"),
    HTML_NO_DOUBLE_QUOTES("html-no-double-quotes"),
    SQL_NO_SINGLE_QUOTES("sql-no-single-quotes"),
    SQL_NO_DOUBLE_QUOTES("sql-no-double-quotes");

    private final ArmrConstant name;

    ArmrPatternMatcher(String name) {
        // Built once per constant, so getName, toString and fromConstant all use the same value.
        this.name = ArmrPrimitives.newArmrConstant(name);
    }

    public ArmrConstant getName() {
        return name;
    }

    /**
     * Returns the matcher with the given name, or null when there is none.
     */
    public static ArmrPatternMatcher fromConstant(ArmrConstant name) {
        // Compares with ArmrConstant.equals over every constant in declaration order; "html-text"
        // gives HTML_TEXT.
        for (ArmrPatternMatcher matcher : values()) {
            if (matcher.name.equals(name)) {
                return matcher;
            }
        }
        // Unknown names fall through to null, so callers must check for it.
        return null;
    }

    @Override
    public String toString() {
        return name.toString();
    }
}
