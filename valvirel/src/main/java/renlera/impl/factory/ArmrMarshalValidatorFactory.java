package renlera.impl.factory;

import static renlera.api.ArmrBoolean.TRUE;

import renlera.api.ArmrList;
import renlera.api.core.ArmrVersion;
import renlera.impl.core.ArmrVersionImpl;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.Validatable;
import renlera.impl.marshal.validators.v2.ArmrMarshalValidator2_0;
import renlera.impl.marshal.validators.v2.ArmrMarshalValidator2_3;
import renlera.impl.marshal.validators.v2.ArmrMarshalValidator2_6;
import renlera.java.builder.ArmrMarshalBuilder;

import java.util.Map;

/**
 * Factory for {@link ArmrMarshalBuilder} validators.
 */
class ArmrMarshalValidatorFactory {
    /**
     * Ensures only static usage of this class.
     */
    private ArmrMarshalValidatorFactory() {

    }

    /**
     * Returns a {@link Validatable<ArmrMarshalBuilder, InvalidArmrRuleException>} for the specified version.
     * @param version {@link ArmrVersion} to get a {@link Validatable} for
     * @param visitorSymbolTable the symbol table of the {@link renlera.java.parser.ArmrSingleAppVisitor} used
     * @return {@link Validatable<ArmrMarshalBuilder, InvalidArmrRuleException>} for the given version, null if unknown
     */
    static Validatable<ArmrMarshalBuilder, InvalidArmrRuleException> createValidator(
        ArmrVersion version, Map<String, ArmrList> visitorSymbolTable)
    {
        // Bands, inclusive: 2.0 to 2.2, 2.3 to 2.5 (actions with stacktrace), then 2.6 and later
        // (metadata).
        if (version.isWithinRange(ArmrVersionImpl.v2_0, ArmrVersionImpl.v2_2) == TRUE) {
            // The first band whose range holds wins. The ranges must stay disjoint so each version
            // maps to exactly one validator.
            return new ArmrMarshalValidator2_0(visitorSymbolTable);
        } else if (version.isWithinRange(ArmrVersionImpl.v2_3, ArmrVersionImpl.v2_5) == TRUE) {
            // Example: 2.4 gets this validator, while 2.2 already matched the first band.
            return new ArmrMarshalValidator2_3(visitorSymbolTable);
        } else if (version.greaterOrEqualThan(ArmrVersionImpl.v2_6) == TRUE) {
            // This band has no upper bound: every version from 2.6 on gets this validator.
            return new ArmrMarshalValidator2_6(visitorSymbolTable);
        }

        // Versions before 2.0 have no validator for this rule type; null is returned.
        return null;
    }
}
