/*
 * Represents a CEF event type as an immutable name, with equality and hashing based on that name
 * alone. Shared constants cover the predefined types, and fromString maps a string to the matching
 * constant or wraps any other string in a new custom instance.
 */
package valvirel.core.logging;

/**
 * Event type of a CEF event. Besides the predefined types, custom types can be created
 * through {@link #fromString(String)}.
 */
public class CefEventType {

    public static final CefEventType LOAD_RULE = new CefEventType("Load Rule");
    public static final CefEventType LINK_RULE = new CefEventType("Link Rule");
    public static final CefEventType EXECUTE_RULE = new CefEventType("Execute Rule");
    public static final CefEventType UNLINK_RULE = new CefEventType("Unlink Rule");
    public static final CefEventType UNLOAD_RULE = new CefEventType("Unload Rule");
    public static final CefEventType RELOAD_RULES = new CefEventType("Reload Rules");
    public static final CefEventType SYNTAX_ERROR = new CefEventType("Syntax Error");
    public static final CefEventType WARNING = new CefEventType("Warning");
    private static final CefEventType[] NON_CUSTOM_TYPES = {LOAD_RULE, LINK_RULE, EXECUTE_RULE,
            UNLINK_RULE, UNLOAD_RULE, SYNTAX_ERROR, RELOAD_RULES, WARNING};

    public static CefEventType fromString(String typeString) {
        if (typeString == null) return null;

        // Matching is exact and case-sensitive, so "load rule" gives a new custom type rather than
        // LOAD_RULE; a null string returns null instead of throwing.
        for (CefEventType cefEventType : NON_CUSTOM_TYPES) {
            if (typeString.equals(cefEventType.name)) {
                return cefEventType;
            }
        }

        // Each unknown string gets a new instance, but because equals and hashCode use the name,
        // two instances with the same name work as the same map key.
        return new CefEventType(typeString);
    }

    private final String name;

    private CefEventType(String name) {
        if (name == null) {
            throw new NullPointerException("name of CEF event type cannot be null");

        }
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CefEventType)) {
            return false;
        }
        CefEventType other = (CefEventType) o;
        return this.name.equals(other.name);
    }
}
