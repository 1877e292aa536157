/*
 * Chooses the validator for HTTP rule builders by rule version. The static createValidator tests
 * the version against a chain of exact matches and ranges, oldest first, and the first test that
 * holds decides which versioned validator is built around the visitor's symbol table. A version
 * that matches no test, such as one below 1.4, yields null.
 */
package renlera.impl.factory;

import static renlera.api.ArmrBoolean.FALSE;
import static renlera.api.ArmrBoolean.TRUE;

import renlera.api.ArmrList;
import renlera.api.core.ArmrVersion;
import renlera.impl.core.ArmrVersionImpl;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.Validatable;
import renlera.impl.http.validators.v1.ArmrHttpValidator1_4;
import renlera.impl.http.validators.v1.ArmrHttpValidator1_5;
import renlera.impl.http.validators.v1.ArmrHttpValidator1_6;
import renlera.impl.http.validators.v2.ArmrHttpValidator2_0;
import renlera.impl.http.validators.v2.ArmrHttpValidator2_1;
import renlera.impl.http.validators.v2.ArmrHttpValidator2_2;
import renlera.impl.http.validators.v2.ArmrHttpValidator2_3;
import renlera.impl.http.validators.v2.ArmrHttpValidator2_5;
import renlera.impl.http.validators.v2.ArmrHttpValidator2_6;
import renlera.impl.http.validators.v2.ArmrHttpValidator2_7;
import renlera.java.builder.ArmrHttpBuilder;

import java.util.Map;

/**
 * Factory for {@link ArmrHttpBuilder} validators.
 */
class ArmrHttpValidatorFactory {
    /**
     * Ensures only static usage of this class.
     */
    private ArmrHttpValidatorFactory() {

    }

    /**
     * Returns a {@link Validatable<ArmrHttpBuilder, InvalidArmrRuleException>} for the specified version.
     * @param version {@link ArmrVersion} to get a {@link Validatable} for
     * @param visitorSymbolTable the symbol table of the {@link renlera.java.parser.ArmrSingleAppVisitor} used
     * @return {@link Validatable<ArmrHttpBuilder, InvalidArmrRuleException>} for the given version, null if unknown
     */
    static Validatable<ArmrHttpBuilder, InvalidArmrRuleException> createValidator(
        ArmrVersion version, Map<String, ArmrList> visitorSymbolTable)
    {
        // Exact matches here and for 1.5 give each of these versions its own validator.
        if (version.equals(ArmrVersionImpl.v1_4)) {
            return new ArmrHttpValidator1_4(visitorSymbolTable);
        } else if (version.equals(ArmrVersionImpl.v1_5)) {
            return new ArmrHttpValidator1_5(visitorSymbolTable);
        } else if (version.greaterOrEqualThan(ArmrVersionImpl.v1_6) == TRUE &&
            version.greaterOrEqualThan(ArmrVersionImpl.v2_0) == FALSE) {
            // Both halves are needed: at least 1.6 but not yet 2.0. For example, 1.9 lands here,
            // while 2.0 fails the second half and reaches its own exact match below. Without the
            // upper bound, every 2.x version would stop at this branch.
            return new ArmrHttpValidator1_6(visitorSymbolTable);
        } else if (version.equals(ArmrVersionImpl.v2_0)) {
            return new ArmrHttpValidator2_0(visitorSymbolTable);
        } else if (version.equals(ArmrVersionImpl.v2_1)) {
            return new ArmrHttpValidator2_1(visitorSymbolTable);
        } else if (version.equals(ArmrVersionImpl.v2_2)) {
            return new ArmrHttpValidator2_2(visitorSymbolTable);
        } else if (version.isWithinRange(ArmrVersionImpl.v2_3, ArmrVersionImpl.v2_4) == TRUE) {
            // Versions from 2.3 to 2.4 share one validator, as decided by isWithinRange.
            return new ArmrHttpValidator2_3(visitorSymbolTable);
        } else if (version.equals(ArmrVersionImpl.v2_5)) {
            return new ArmrHttpValidator2_5(visitorSymbolTable);
        } else if (version.equals(ArmrVersionImpl.v2_6)) {
            return new ArmrHttpValidator2_6(visitorSymbolTable);
        } else if (version.greaterOrEqualThan(ArmrVersionImpl.v2_7) == TRUE) {
            // This test is open-ended, so 2.7 and every later version, including ones not yet
            // listed, get this validator.
            return new ArmrHttpValidator2_7(visitorSymbolTable);
        }

        // Null means no validator fits; createRuleValidator returns it to its caller unchanged.
        return null;
    }
}
