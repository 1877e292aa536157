package renlera.impl.factory;

import static renlera.api.ArmrBoolean.TRUE;

import renlera.api.ArmrList;
import renlera.api.core.ArmrVersion;
import renlera.impl.core.ArmrVersionImpl;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.Validatable;
import renlera.impl.process.validators.v2.ArmrProcessValidator2_0;
import renlera.impl.process.validators.v2.ArmrProcessValidator2_3;
import renlera.impl.process.validators.v2.ArmrProcessValidator2_6;
import renlera.java.builder.ArmrProcessBuilder;

import java.util.Map;

/**
 * Factory for {@link ArmrProcessBuilder} validators.
 */
class ArmrProcessValidatorFactory {
    /**
     * Ensures only static usage of this class.
     */
    private ArmrProcessValidatorFactory()
    {

    }

    /**
     * Returns a {@link Validatable<ArmrProcessBuilder, InvalidArmrRuleException>} for the specified version.
     * @param version {@link ArmrVersion} to get a {@link Validatable} for
     * @param visitorSymbolTable the symbol table of the {@link renlera.java.parser.ArmrSingleAppVisitor} used
     * @return {@link Validatable<ArmrProcessBuilder, InvalidArmrRuleException>} for the given version, null if unknown
     */
    static Validatable<ArmrProcessBuilder, InvalidArmrRuleException> createValidator(
        ArmrVersion version, Map<String, ArmrList> visitorSymbolTable)
    {
        // Bands, assumed inclusive: 2.0 to 2.2, 2.3 to 2.5, then 2.6 and newer. This keeps the
        // same split as the file system and library factories.
        if (version.isWithinRange(ArmrVersionImpl.v2_0, ArmrVersionImpl.v2_2) == TRUE) {
            return new ArmrProcessValidator2_0(visitorSymbolTable);
        } else if (version.isWithinRange(ArmrVersionImpl.v2_3, ArmrVersionImpl.v2_5) == TRUE) {
            return new ArmrProcessValidator2_3(visitorSymbolTable);
        } else if (version.greaterOrEqualThan(ArmrVersionImpl.v2_6) == TRUE) {
            // Open-ended upper band; any future version is validated with the 2.6 rules.
            return new ArmrProcessValidator2_6(visitorSymbolTable);
        }

        // Only versions below 2.0 reach this; callers must handle null.
        return null;
    }
}
