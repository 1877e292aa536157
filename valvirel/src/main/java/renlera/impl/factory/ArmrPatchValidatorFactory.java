package renlera.impl.factory;

import static renlera.api.ArmrBoolean.TRUE;

import renlera.api.ArmrList;
import renlera.api.core.ArmrVersion;
import renlera.impl.core.ArmrVersionImpl;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.Validatable;
import renlera.impl.patch.validators.v2.ArmrPatchValidator2_0;
import renlera.impl.patch.validators.v2.ArmrPatchValidator2_6;
import renlera.java.builder.ArmrPatchBuilder;

import java.util.Map;

/**
 * Factory for {@link ArmrPatchBuilder} validators.
 */
class ArmrPatchValidatorFactory {
    /**
     * Ensures only static usage of this class.
     */
    private ArmrPatchValidatorFactory() {

    }

    /**
     * Returns a {@link Validatable<ArmrPatchBuilder, InvalidArmrRuleException>} for the specified version.
     * @param version {@link ArmrVersion} to get a {@link Validatable} for
     * @param visitorSymbolTable the symbol table of the {@link renlera.java.parser.ArmrSingleAppVisitor} used
     * @return {@link Validatable<ArmrPatchBuilder, InvalidArmrRuleException>} for the given version, null if unknown
     */
    static Validatable<ArmrPatchBuilder, InvalidArmrRuleException> createValidator(
        ArmrVersion version, Map<String, ArmrList> visitorSymbolTable)
    {
        // Bands, inclusive: 2.0 to 2.5, then 2.6 and later, which add metadata. Patches have no
        // action, so the 2.3 action change does not split a band here.
        if (version.isWithinRange(ArmrVersionImpl.v2_0, ArmrVersionImpl.v2_5) == TRUE) {
            // Example: 2.3 and 2.4 also get the 2.0 validator here, unlike marshal and sql rules.
            return new ArmrPatchValidator2_0(visitorSymbolTable);
        } else if (version.greaterOrEqualThan(ArmrVersionImpl.v2_6) == TRUE) {
            // This band has no upper bound: every version from 2.6 on gets this validator.
            return new ArmrPatchValidator2_6(visitorSymbolTable);
        }

        // Versions before 2.0 have no validator for this rule type; null is returned.
        return null;
    }
}
