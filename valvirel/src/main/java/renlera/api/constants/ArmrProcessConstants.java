/*
 * Holds the keywords of process rules; PROCESS_KEY names ArmrRuleType.PROCESS, the type that enum
 * keeps last.
 */
package renlera.api.constants;

import renlera.api.ArmrConstant;
import renlera.java.ArmrPrimitives;

/**
 * Words of process rules.
 */
public final class ArmrProcessConstants {
    public static final ArmrConstant EXECUTE_KEY = ArmrPrimitives.newArmrConstant("execute");
    public static final ArmrConstant PROCESS_KEY = ArmrPrimitives.newArmrConstant("process");

    private ArmrProcessConstants() {
    }
}
