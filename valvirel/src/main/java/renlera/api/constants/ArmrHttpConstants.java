/*
 * Shared ArmrConstant words of http rules, made once at class initialisation. Matching goes by
 * text through ArmrConstant.equals, so a parsed word such as xss equals XSS_KEY whichever
 * ArmrConstant subclass produced it.
 */
package renlera.api.constants;

import renlera.api.ArmrConstant;
import renlera.java.ArmrPrimitives;

/**
 * Words of http rules.
 */
public final class ArmrHttpConstants {
    public static final ArmrConstant AJAX_KEY = ArmrPrimitives.newArmrConstant("ajax");
    public static final ArmrConstant CSRF_KEY = ArmrPrimitives.newArmrConstant("csrf");
    public static final ArmrConstant DATABASE_KEY = ArmrPrimitives.newArmrConstant("database");
    public static final ArmrConstant DESERIALIZATION_KEY = ArmrPrimitives.newArmrConstant("deserialization");
    public static final ArmrConstant EXCLUDE_KEY = ArmrPrimitives.newArmrConstant("exclude");
    public static final ArmrConstant HEADER_INJECTION_KEY = ArmrPrimitives.newArmrConstant("header-injection");
    public static final ArmrConstant HOSTS_KEY = ArmrPrimitives.newArmrConstant("hosts");
    /**
     * Shares the text http with ArmrGeneralConstants.HTTP_KEY, so either field matches the same
     * parsed word and the two work interchangeably as hash keys.
     */
    public static final ArmrConstant HTTP_KEY = ArmrPrimitives.newArmrConstant("http");
    public static final ArmrConstant MATCHERS_KEY = ArmrPrimitives.newArmrConstant("matchers");
    public static final ArmrConstant METHOD_KEY = ArmrPrimitives.newArmrConstant("method");
    /**
     * no-validate and validate are separate words; equals compares whole texts, so no prefix or
     * substring match links them.
     */
    public static final ArmrConstant NO_VALIDATE_KEY = ArmrPrimitives.newArmrConstant("no-validate");
    public static final ArmrConstant OPEN_REDIRECT_KEY = ArmrPrimitives.newArmrConstant("open-redirect");
    public static final ArmrConstant POLICY_KEY = ArmrPrimitives.newArmrConstant("policy");
    public static final ArmrConstant REGEX_KEY = ArmrPrimitives.newArmrConstant("regex");
    public static final ArmrConstant REQUEST_KEY = ArmrPrimitives.newArmrConstant("request");
    public static final ArmrConstant SAME_ORIGIN_KEY = ArmrPrimitives.newArmrConstant("same-origin");
    public static final ArmrConstant SESSION_FIXATION_KEY = ArmrPrimitives.newArmrConstant("session-fixation");
    public static final ArmrConstant SET_HEADERS_KEY = ArmrPrimitives.newArmrConstant("set-headers");
    public static final ArmrConstant SHARED_KEY = ArmrPrimitives.newArmrConstant("shared");
    public static final ArmrConstant STRICT_KEY = ArmrPrimitives.newArmrConstant("strict");
    public static final ArmrConstant SUBDOMAINS_KEY = ArmrPrimitives.newArmrConstant("subdomains");
    /**
     * Hyphenated names such as synchronized-tokens, token-name and token-type are each one
     * constant whose text includes the hyphens.
     */
    public static final ArmrConstant SYNCHRONIZED_TOKENS_KEY = ArmrPrimitives.newArmrConstant("synchronized-tokens");
    public static final ArmrConstant TOKEN_NAME_KEY = ArmrPrimitives.newArmrConstant("token-name");
    public static final ArmrConstant TOKEN_TYPE_KEY = ArmrPrimitives.newArmrConstant("token-type");
    public static final ArmrConstant UNIQUE_KEY = ArmrPrimitives.newArmrConstant("unique");
    public static final ArmrConstant VALIDATE_KEY = ArmrPrimitives.newArmrConstant("validate");
    public static final ArmrConstant XSS_KEY = ArmrPrimitives.newArmrConstant("xss");

    /**
     * Private constructor keeps this a static holder; the fields are its only content and are read
     * without an instance.
     */
    private ArmrHttpConstants() {
    }
}
