/*
 * Holds the keywords of marshal rules, each built once from its literal as an ArmrConstant;
 * ArmrRuleType.fromConstant finds the MARSHAL type by comparing names with MARSHAL_KEY, so
 * changing that literal changes which keyword opens a marshal rule.
 */
package renlera.api.constants;

import renlera.api.ArmrConstant;
import renlera.java.ArmrPrimitives;

/**
 * Words of marshal rules.
 */
public final class ArmrMarshalConstants {
    public static final ArmrConstant DESERIALIZE_KEY = ArmrPrimitives.newArmrConstant("deserialize");
    public static final ArmrConstant DOS_KEY = ArmrPrimitives.newArmrConstant("dos");
    public static final ArmrConstant MARSHAL_KEY = ArmrPrimitives.newArmrConstant("marshal");
    public static final ArmrConstant RCE_KEY = ArmrPrimitives.newArmrConstant("rce");
    /**
     * The literal is expansion-limit, the inner key of xxe(reference: {limit: N, expansion-limit:
     * M}).
     */
    public static final ArmrConstant REFERENCE_EXPANSION_LIMIT_KEY = ArmrPrimitives.newArmrConstant("expansion-limit");
    public static final ArmrConstant REFERENCE_KEY = ArmrPrimitives.newArmrConstant("reference");
    /**
     * Spelled just limit, the other key inside reference: {...}.
     */
    public static final ArmrConstant REFERENCE_LIMIT_KEY = ArmrPrimitives.newArmrConstant("limit");
    public static final ArmrConstant URI_KEY = ArmrPrimitives.newArmrConstant("uri");
    public static final ArmrConstant XXE_KEY = ArmrPrimitives.newArmrConstant("xxe");

    private ArmrMarshalConstants() {
    }
}
