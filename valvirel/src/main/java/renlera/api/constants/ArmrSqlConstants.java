/*
 * Holds the keywords of sql rules as ArmrConstants; ArmrRuleType matches SQL_KEY to name the SQL
 * type.
 */
package renlera.api.constants;

import renlera.api.ArmrConstant;
import renlera.java.ArmrPrimitives;

/**
 * Words of sql rules.
 */
public final class ArmrSqlConstants {
    /**
     * Spells any, the vendor ArmrSqlVendor documents for rules without a vendor(...) declaration.
     */
    public static final ArmrConstant ANY_KEY = ArmrPrimitives.newArmrConstant("any");
    /**
     * FAILED_ATTEMPT_KEY, SUCCESSFUL_ATTEMPT_KEY, PERMIT_KEY and QUERY_PROVIDED_KEY spell
     * injection(successful-attempt, failed-attempt, permit: query-provided).
     */
    public static final ArmrConstant FAILED_ATTEMPT_KEY = ArmrPrimitives.newArmrConstant("failed-attempt");
    public static final ArmrConstant INJECTION_KEY = ArmrPrimitives.newArmrConstant("injection");
    /**
     * Key of the option list in vendor(mysql, options: [...]).
     */
    public static final ArmrConstant OPTIONS_KEY = ArmrPrimitives.newArmrConstant("options");
    public static final ArmrConstant PERMIT_KEY = ArmrPrimitives.newArmrConstant("permit");
    public static final ArmrConstant QUERY_PROVIDED_KEY = ArmrPrimitives.newArmrConstant("query-provided");
    public static final ArmrConstant SQL_KEY = ArmrPrimitives.newArmrConstant("sql");
    public static final ArmrConstant SUCCESSFUL_ATTEMPT_KEY = ArmrPrimitives.newArmrConstant("successful-attempt");
    public static final ArmrConstant VENDOR_KEY = ArmrPrimitives.newArmrConstant("vendor");

    private ArmrSqlConstants() {
    }
}
