package renlera.api.http;

/**
 * The security feature an http rule configures.
 */
public enum ArmrHttpFeaturePattern {
    /**
     * These values carry no ARMR word, and there is no fromConstant lookup, unlike the other enums
     * here.
     */
    XSS,
    SET_HEADERS,
    OPEN_REDIRECT,
    INPUT_VALIDATION,
    CSRF,
    SESSION_FIXATION,
    RESPONSE_HEADER_INJECTION
}
