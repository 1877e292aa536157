package renlera.impl.factory;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.core.ArmrRuleType;
import renlera.api.core.ArmrVersion;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.Validatable;
import renlera.java.builder.ArmrRuleBuilder;
import renlera.java.parser.ArmrSingleAppVisitor;

import java.util.Map;

/**
 * Creates proper validator for different ARMR rules
 */
public class ArmrRuleValidatorFactory {

    /**
     * Not instantiable; only the static factory method is used.
     */
    private ArmrRuleValidatorFactory() { }

    /**
     * Returns a {@link Validatable} for the the desired {@link ArmrRuleBuilder}
     * @param version {@link ArmrVersion} to get a {@link Validatable} for
     * @param visitorSymbolTable the symbol table of the {@link renlera.java.parser.ArmrSingleAppVisitor} used
     * @return {@link Validatable} to validate of {@link ArmrRuleBuilder}
     */
    public static Validatable<? extends ArmrRuleBuilder, InvalidArmrRuleException> createRuleValidator(ArmrVersion version,
            Map<String, ArmrList> visitorSymbolTable) {

        // Abort if valid version could not be determined
        if (version == null) {
            return null;
        }

        // What rule we want to validate
        final ArmrConstant rule = ArmrSingleAppVisitor.getArmrRuleName(visitorSymbolTable);

        // Declared final outside the try so it is assigned exactly once, and is usable after the
        // catch has returned.
        final ArmrRuleType ruleType;
        try {
            // The rule name comes from the visitor's symbol table. An unrecognised name surfaces
            // as IllegalArgumentException and is turned into a null result, the same as an unknown
            // version.
            ruleType = ArmrRuleType.fromConstant(rule);
        } catch (IllegalArgumentException iae) {
            // ArmrRuleType could not be determined. I.e. return null, since it is invalid.
            return null;
        }

        // Get validator for the desired rule
        switch (ruleType) {
        // Each case delegates to a per-type factory, which may itself return null when the version
        // predates that rule type.
        case FILESYSTEM:
            return ArmrFileSystemValidatorFactory.createValidator(version, visitorSymbolTable);
        case HTTP:
            return ArmrHttpValidatorFactory.createValidator(version, visitorSymbolTable);
        case LIBRARY:
            return ArmrLibraryValidatorFactory.createValidator(version, visitorSymbolTable);
        case PATCH:
            return ArmrPatchValidatorFactory.createValidator(version, visitorSymbolTable);
        case PROCESS:
            return ArmrProcessValidatorFactory.createValidator(version, visitorSymbolTable);
        case SQL:
            return ArmrSqlValidatorFactory.createValidator(version, visitorSymbolTable);
        case MARSHAL:
            return ArmrMarshalValidatorFactory.createValidator(version, visitorSymbolTable);
        case SOCKET:
            return ArmrSocketValidatorFactory.createValidator(version, visitorSymbolTable);
        case DNS:
            return ArmrDnsValidatorFactory.createValidator(version, visitorSymbolTable);
        case SANITIZATION:
            return ArmrSanitizationFactory.createValidator(version, visitorSymbolTable);
        // Reached only if ArmrRuleType gains a constant not listed above. Unlike an unknown name,
        // this throws instead of returning null, so new types must be added here.
        default:
            throw new IllegalArgumentException("unknown armr rule type specified: " + ruleType);
        }
    }

}
