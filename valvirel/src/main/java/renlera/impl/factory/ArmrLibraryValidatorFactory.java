package renlera.impl.factory;

import static renlera.api.ArmrBoolean.TRUE;

import renlera.api.ArmrList;
import renlera.api.core.ArmrVersion;
import renlera.impl.core.ArmrVersionImpl;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.Validatable;
import renlera.impl.library.validators.v2.ArmrLibraryValidator2_0;
import renlera.impl.library.validators.v2.ArmrLibraryValidator2_3;
import renlera.impl.library.validators.v2.ArmrLibraryValidator2_6;
import renlera.java.builder.ArmrLibraryBuilder;

import java.util.Map;

/**
 * Factory for {@link ArmrLibraryBuilder} validators.
 */
class ArmrLibraryValidatorFactory {
    /**
     * Ensures only static usage of this class.
     */
    private ArmrLibraryValidatorFactory()
    {

    }

    /**
     * Returns a {@link Validatable<ArmrLibraryBuilder, InvalidArmrRuleException>} for the specified version.
     * @param version {@link ArmrVersion} to get a {@link Validatable} for
     * @param visitorSymbolTable the symbol table of the {@link renlera.java.parser.ArmrSingleAppVisitor} used
     * @return {@link Validatable<ArmrLibraryBuilder, InvalidArmrRuleException>} for the given version, null if unknown
     */
    static Validatable<ArmrLibraryBuilder, InvalidArmrRuleException> createValidator(
        ArmrVersion version, Map<String, ArmrList> visitorSymbolTable)
    {
        // Bands, assumed inclusive: 2.0 to 2.2, 2.3 to 2.5, and 2.6 onward. Order matters only
        // because the last check is open-ended.
        if (version.isWithinRange(ArmrVersionImpl.v2_0, ArmrVersionImpl.v2_2) == TRUE) {
            return new ArmrLibraryValidator2_0(visitorSymbolTable);
        } else if (version.isWithinRange(ArmrVersionImpl.v2_3, ArmrVersionImpl.v2_5) == TRUE) {
            return new ArmrLibraryValidator2_3(visitorSymbolTable);
        } else if (version.greaterOrEqualThan(ArmrVersionImpl.v2_6) == TRUE) {
            // Newer versions than 2.6 fall in here until a later band is added above.
            return new ArmrLibraryValidator2_6(visitorSymbolTable);
        }

        // Versions before 2.0 have no validator for this rule type; null is returned.
        return null;
    }
}
