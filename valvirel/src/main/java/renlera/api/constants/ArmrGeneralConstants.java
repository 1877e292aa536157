/*
 * Shared ArmrConstant words used across all rule types, created once at class initialisation
 * through ArmrPrimitives.newArmrConstant. Because ArmrConstant.equals and hashCode both go by
 * text, a word parsed from a rule, such as linux, equals LINUX_KEY and hashes the same, so these
 * fields can stand in as keys for hash-based lookups of parsed words.
 */
package renlera.api.constants;

import renlera.api.ArmrConstant;
import renlera.java.ArmrPrimitives;

/**
 * Words shared by all rule types: apps, actions, operating systems, metadata.
 */
public final class ArmrGeneralConstants {
    /**
     * Fields follow the alphabetical order of their text. Each text must differ from the others
     * here, since two fields with the same text would compare equal and could not be told apart.
     */
    public static final ArmrConstant ACTION_KEY = ArmrPrimitives.newArmrConstant("action");
    /**
     * A hyphenated word such as affected-os is a single constant; the hyphen is part of the text
     * that equals compares.
     */
    public static final ArmrConstant AFFECTED_OS_KEY = ArmrPrimitives.newArmrConstant("affected-os");
    public static final ArmrConstant AFFECTED_PRODUCT_NAME_KEY = ArmrPrimitives.newArmrConstant("affected-product-name");
    public static final ArmrConstant AFFECTED_PRODUCT_VERSION_KEY = ArmrPrimitives.newArmrConstant("affected-product-version");
    public static final ArmrConstant AIX_KEY = ArmrPrimitives.newArmrConstant("aix");
    public static final ArmrConstant ALLOW_KEY = ArmrPrimitives.newArmrConstant("allow");
    public static final ArmrConstant ANY_KEY = ArmrPrimitives.newArmrConstant("any");
    public static final ArmrConstant APP_KEY = ArmrPrimitives.newArmrConstant("app");
    public static final ArmrConstant CODE_KEY = ArmrPrimitives.newArmrConstant("code");
    public static final ArmrConstant CREATION_TIME_KEY = ArmrPrimitives.newArmrConstant("creation-time");
    public static final ArmrConstant CVE_KEY = ArmrPrimitives.newArmrConstant("cve");
    public static final ArmrConstant CVSS_KEY = ArmrPrimitives.newArmrConstant("cvss");
    public static final ArmrConstant CWE_KEY = ArmrPrimitives.newArmrConstant("cwe");
    public static final ArmrConstant DESCRIPTION_KEY = ArmrPrimitives.newArmrConstant("description");
    public static final ArmrConstant DETECT_KEY = ArmrPrimitives.newArmrConstant("detect");
    /**
     * Has the same text as ArmrHttpConstants.HTTP_KEY, so the two compare equal by
     * ArmrConstant.equals and hash alike, even if they are distinct objects.
     */
    public static final ArmrConstant HTTP_KEY = ArmrPrimitives.newArmrConstant("http");
    public static final ArmrConstant INPUT_KEY = ArmrPrimitives.newArmrConstant("input");
    public static final ArmrConstant JAVA_KEY = ArmrPrimitives.newArmrConstant("java");
    public static final ArmrConstant LINUX_KEY = ArmrPrimitives.newArmrConstant("linux");
    public static final ArmrConstant LOG_KEY = ArmrPrimitives.newArmrConstant("log");
    public static final ArmrConstant MESSAGE_KEY = ArmrPrimitives.newArmrConstant("message");
    public static final ArmrConstant METADATA_KEY = ArmrPrimitives.newArmrConstant("metadata");
    public static final ArmrConstant OFF_KEY = ArmrPrimitives.newArmrConstant("off");
    public static final ArmrConstant ON_KEY = ArmrPrimitives.newArmrConstant("on");
    public static final ArmrConstant OS_KEY = ArmrPrimitives.newArmrConstant("os");
    public static final ArmrConstant PROTECT_KEY = ArmrPrimitives.newArmrConstant("protect");
    public static final ArmrConstant REQUIRES_KEY = ArmrPrimitives.newArmrConstant("requires");
    public static final ArmrConstant SEVERITY_KEY = ArmrPrimitives.newArmrConstant("severity");
    public static final ArmrConstant SOLARIS_KEY = ArmrPrimitives.newArmrConstant("solaris");
    public static final ArmrConstant STACKTRACE_KEY = ArmrPrimitives.newArmrConstant("stacktrace");
    public static final ArmrConstant VERSION_KEY = ArmrPrimitives.newArmrConstant("version");
    public static final ArmrConstant WINDOWS_KEY = ArmrPrimitives.newArmrConstant("windows");

    /**
     * Private so the class only serves as a static holder and no instance is created.
     */
    private ArmrGeneralConstants() {
    }
}
