package renlera.impl.factory;

import static renlera.api.ArmrBoolean.TRUE;

import renlera.api.ArmrList;
import renlera.api.core.ArmrVersion;
import renlera.impl.core.ArmrVersionImpl;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.Validatable;
import renlera.impl.dns.validators.v2.ArmrDnsValidator2_1;
import renlera.impl.dns.validators.v2.ArmrDnsValidator2_3;
import renlera.impl.dns.validators.v2.ArmrDnsValidator2_6;
import renlera.java.builder.ArmrDnsBuilder;

import java.util.Map;

/**
 * Factory for {@link ArmrDnsBuilder} validators.
 */
public class ArmrDnsValidatorFactory {

    /**
     * Returns a {@link Validatable<ArmrDnsBuilder, InvalidArmrRuleException>} for the specified version.
     * @param version {@link ArmrVersion} to get a {@link Validatable} for
     * @param visitorSymbolTable the symbol table of the {@link renlera.java.parser.ArmrSingleAppVisitor} used
     * @return {@link Validatable<ArmrDnsBuilder, InvalidArmrRuleException>} for the given version, null if unknown
     */
    public static Validatable<ArmrDnsBuilder, InvalidArmrRuleException> createValidator(
        ArmrVersion version, Map<String, ArmrList> visitorSymbolTable)
    {
        // Versions are matched oldest first, so one validator covers each band: 2.1 to 2.2 here,
        // 2.3 to 2.5 next, anything from 2.6 up last. The bounds are assumed inclusive, so 2.2
        // maps here and 2.3 to the next branch.
        if (version.isWithinRange(ArmrVersionImpl.v2_1, ArmrVersionImpl.v2_2) == TRUE) {
            return new ArmrDnsValidator2_1(visitorSymbolTable);
        } else if (version.isWithinRange(ArmrVersionImpl.v2_3, ArmrVersionImpl.v2_5) == TRUE) {
            return new ArmrDnsValidator2_3(visitorSymbolTable);
        } else if (version.greaterOrEqualThan(ArmrVersionImpl.v2_6) == TRUE) {
            // Open-ended, so versions newer than 2.6 keep using this validator until a new band is
            // added above it.
            return new ArmrDnsValidator2_6(visitorSymbolTable);
        }

        // Reached for versions below 2.1; callers must handle null.
        return null;
    }
}
