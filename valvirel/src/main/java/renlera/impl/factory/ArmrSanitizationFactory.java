package renlera.impl.factory;

import static renlera.api.ArmrBoolean.TRUE;

import renlera.api.ArmrList;
import renlera.api.core.ArmrVersion;
import renlera.impl.core.ArmrVersionImpl;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.Validatable;
import renlera.impl.sanitization.validators.v2.ArmrSanitizationValidator2_3;
import renlera.impl.sanitization.validators.v2.ArmrSanitizationValidator2_6;
import renlera.impl.sanitization.validators.v2.ArmrSanitizationValidator2_8;
import renlera.java.builder.ArmrSanitizationBuilder;

import java.util.Map;

/**
 * Factory that creates validators for sanitization rules.
 */
public class ArmrSanitizationFactory
{

    /**
     * Returns a {@link Validatable<ArmrSanitizationBuilder, InvalidArmrRuleException>} for the specified version.
     * @param version {@link ArmrVersion} to get a {@link Validatable} for
     * @param visitorSymbolTable the symbol table of the {@link renlera.java.parser.ArmrSingleAppVisitor} used
     * @return {@link Validatable<ArmrSanitizationBuilder, InvalidArmrRuleException>} for the given version, null if
     * unknown
     */
    public static Validatable<ArmrSanitizationBuilder, InvalidArmrRuleException> createValidator(
        ArmrVersion version, Map<String, ArmrList> visitorSymbolTable)
    {
        // This rule type has no validator before 2.3. Bands, assumed inclusive: 2.3 to 2.5, 2.6 to
        // 2.7, then 2.8 onward.
        if (version.isWithinRange(ArmrVersionImpl.v2_3, ArmrVersionImpl.v2_5) == TRUE) {
            return new ArmrSanitizationValidator2_3(visitorSymbolTable);
        } else if (version.isWithinRange(ArmrVersionImpl.v2_6, ArmrVersionImpl.v2_7) == TRUE) {
            return new ArmrSanitizationValidator2_6(visitorSymbolTable);
        } else if (version.greaterOrEqualThan(ArmrVersionImpl.v2_8) == TRUE) {
            // Open-ended, so all versions from 2.8 up use this validator.
            return new ArmrSanitizationValidator2_8(visitorSymbolTable);
        }

        // Versions below 2.3 get null; the caller treats that as no available validator.
        return null;
    }
}
