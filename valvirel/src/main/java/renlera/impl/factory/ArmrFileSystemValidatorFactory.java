package renlera.impl.factory;

import static renlera.api.ArmrBoolean.TRUE;

import renlera.api.ArmrList;
import renlera.api.core.ArmrVersion;
import renlera.impl.core.ArmrVersionImpl;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.Validatable;
import renlera.impl.filesystem.validators.v2.ArmrFileSystemValidator2_0;
import renlera.impl.filesystem.validators.v2.ArmrFileSystemValidator2_3;
import renlera.impl.filesystem.validators.v2.ArmrFileSystemValidator2_6;
import renlera.java.builder.ArmrFileSystemBuilder;

import java.util.Map;

/**
 * Factory for {@link ArmrFileSystemBuilder} validators.
 */
class ArmrFileSystemValidatorFactory
{
    /**
     * Ensures only static usage of this class.
     */
    private ArmrFileSystemValidatorFactory()
    {

    }

    /**
     * Returns a {@link Validatable<ArmrFileSystemBuilder, InvalidArmrRuleException>} for the specified version.
     * @param version {@link ArmrVersion} to get a {@link Validatable} for
     * @param visitorSymbolTable the symbol table of the {@link renlera.java.parser.ArmrSingleAppVisitor} used
     * @return {@link Validatable<ArmrFileSystemBuilder, InvalidArmrRuleException>} for the given version, null if
     * unknown
     */
    static Validatable<ArmrFileSystemBuilder, InvalidArmrRuleException> createValidator(
        ArmrVersion version, Map<String, ArmrList> visitorSymbolTable)
    {
        // Bands start at 2.0 for this rule type, assuming inclusive bounds: 2.0 to 2.2, 2.3 to
        // 2.5, then 2.6 and later. Adding a band means narrowing the open-ended check below.
        if (version.isWithinRange(ArmrVersionImpl.v2_0, ArmrVersionImpl.v2_2) == TRUE) {
            return new ArmrFileSystemValidator2_0(visitorSymbolTable);
        } else if (version.isWithinRange(ArmrVersionImpl.v2_3, ArmrVersionImpl.v2_5) == TRUE) {
            return new ArmrFileSystemValidator2_3(visitorSymbolTable);
        } else if (version.greaterOrEqualThan(ArmrVersionImpl.v2_6) == TRUE) {
            // Catches every version from 2.6 upward, including ones newer than any known
            // validator.
            return new ArmrFileSystemValidator2_6(visitorSymbolTable);
        }

        // Only versions below 2.0 end up here; the caller gets null instead of an exception.
        return null;
    }
}
