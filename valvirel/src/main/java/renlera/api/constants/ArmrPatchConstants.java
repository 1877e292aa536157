/*
 * Holds the keywords of patch rules as ArmrConstants; ArmrRuleType picks the PATCH type by
 * equality with PATCH_KEY.
 */
package renlera.api.constants;

import renlera.api.ArmrConstant;
import renlera.java.ArmrPrimitives;

/**
 * Words of patch rules.
 */
public final class ArmrPatchConstants {
    /**
     * Key of the checksum list in function("...", checksums: [...]); OCCURRENCES_KEY plays the
     * same part in location(...).
     */
    public static final ArmrConstant CHECKSUMS_KEY = ArmrPrimitives.newArmrConstant("checksums");
    public static final ArmrConstant FUNCTION_KEY = ArmrPrimitives.newArmrConstant("function");
    /**
     * IMPORT_KEY and LANGUAGE_KEY name the options of a code(language: ..., import: [...]) block.
     */
    public static final ArmrConstant IMPORT_KEY = ArmrPrimitives.newArmrConstant("import");
    public static final ArmrConstant LANGUAGE_KEY = ArmrPrimitives.newArmrConstant("language");
    public static final ArmrConstant LOCATION_KEY = ArmrPrimitives.newArmrConstant("location");
    public static final ArmrConstant OCCURRENCES_KEY = ArmrPrimitives.newArmrConstant("occurrences");
    public static final ArmrConstant PATCH_KEY = ArmrPrimitives.newArmrConstant("patch");
    /**
     * Holds the source code of a code declaration in the symbol table of its rule.
     */
    public static final ArmrConstant SOURCE_KEY = ArmrPrimitives.newArmrConstant("source");

    private ArmrPatchConstants() {
    }
}
