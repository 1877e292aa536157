package renlera.impl.factory;

import static renlera.api.ArmrBoolean.TRUE;

import renlera.api.ArmrList;
import renlera.api.core.ArmrVersion;
import renlera.impl.core.ArmrVersionImpl;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.Validatable;
import renlera.impl.socket.validators.v2.ArmrSocketValidator2_1;
import renlera.impl.socket.validators.v2.ArmrSocketValidator2_3;
import renlera.impl.socket.validators.v2.ArmrSocketValidator2_6;
import renlera.java.builder.ArmrSocketBuilder;

import java.util.Map;

/**
 * Factory for {@link ArmrSocketBuilder} validators.
 */
public class ArmrSocketValidatorFactory
{

    /**
     * Private constructor since all methods are static
     */
    private ArmrSocketValidatorFactory()
    {

    }

    /**
     * Returns a {@link Validatable<ArmrSocketBuilder, InvalidArmrRuleException>} for the specified version.
     * @param version {@link ArmrVersion} to get a {@link Validatable} for
     * @param visitorSymbolTable the symbol table of the {@link renlera.java.parser.ArmrSingleAppVisitor} used
     * @return {@link Validatable<ArmrSocketBuilder, InvalidArmrRuleException>} for the given version, null if unknown
     */
    public static Validatable<ArmrSocketBuilder, InvalidArmrRuleException> createValidator(
            ArmrVersion version, Map<String, ArmrList> visitorSymbolTable)
    {
        // Bands start at 2.1 for sockets, assumed inclusive: 2.1 to 2.2, 2.3 to 2.5, then 2.6 and
        // later.
        if (version.isWithinRange(ArmrVersionImpl.v2_1, ArmrVersionImpl.v2_2) == TRUE) {
            return new ArmrSocketValidator2_1(visitorSymbolTable);
        } else if (version.isWithinRange(ArmrVersionImpl.v2_3, ArmrVersionImpl.v2_5) == TRUE) {
            return new ArmrSocketValidator2_3(visitorSymbolTable);
        } else if (version.greaterOrEqualThan(ArmrVersionImpl.v2_6) == TRUE) {
            // Covers every version from 2.6 up, including ones newer than this validator.
            return new ArmrSocketValidator2_6(visitorSymbolTable);
        }

        // Versions before 2.1 reach here; callers must handle the null result.
        return null;
    }
}
