package renlera.api.http;

/**
 * What a {@code header-injection(headers)} or {@code header-injection(cookies)} rule guards.
 */
public enum ArmrHttpInjectionType {
    /**
     * No ARMR word is attached to these values, unlike ArmrHttpValidationType, which wraps its
     * names as constants.
     */
    HEADERS,
    COOKIES
}
