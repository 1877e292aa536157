/*
 * Runs a small state machine that decides whether a numeric literal is well formed. A caller
 * starts in FIRST_DIGIT, or in DECIMAL after a leading dot, feeds one character at a time to
 * verifyNumericState, and stops once a state reports isEnd. Subclasses supply the digit and suffix
 * tests and what follows a suffix, while the shared transitions handle the dot, the e or E
 * exponent and its sign. By default VALID_END and INVALID_END map to themselves, so further
 * characters never leave an end state.
 */
package valvirel.core.jaf.sql;

import valvirel.core.config.BuiltInSelfTest;

abstract class NumericStateVerifier {

    protected final NumericState verifyNumericState(NumericState state, char c) {
        switch (state) {
        case FIRST_DIGIT:
            return nextStateForFirstDigit(c);
        case DECIMAL:
            return nextStateForDecimal(c);
        case EXPONENT:
            return nextStateForExponent(c);
        case EXPONENT_SIGN:
            return nextStateForExponentSign(c);
        case LAST_DIGIT:
            return nextStateForLastDigit(c);
        case SUFFIX:
            return nextStateForSuffix();
        case VALID_END:
            return nextStateForValidEnd();
        case INVALID_END:
            return nextStateForInvalidEnd();
        default:
            BuiltInSelfTest.SQL.fail("Unknown numeric state " + state);
            return null;
        }
    }

    protected abstract NumericState nextStateForSuffix();

    protected abstract boolean isDigit(char c);

    protected abstract boolean isSuffix(char c);

    protected NumericState nextStateForInvalidEnd() {
        return NumericState.INVALID_END;
    }

    protected NumericState nextStateForValidEnd() {
        return NumericState.VALID_END;
    }

    protected NumericState nextStateForLastDigit(char c) {
        if(isSuffix(c)) {
            return NumericState.SUFFIX;
        }
        return NumericState.VALID_END;
    }

    protected NumericState nextStateForExponentSign(char c) {
        if(isDigit(c)) {
            return NumericState.LAST_DIGIT;
        }
        return NumericState.INVALID_END;
    }

    /**
     * A character other than a sign or digit after the exponent marker makes the literal invalid,
     * as in 1ex.
     */
    protected NumericState nextStateForExponent(char c) {

        if (c == '-' || c == '+') {
            return NumericState.EXPONENT_SIGN;
        }
        if(isDigit(c)) {
            return NumericState.LAST_DIGIT;
        }
        return NumericState.INVALID_END;
    }

    /**
     * A second dot after the decimal point is not accepted; it ends the number as VALID_END and is
     * left for the next token.
     */
    protected NumericState nextStateForDecimal(char c) {
        if (c == 'e' || c == 'E') {
            return NumericState.EXPONENT;
        }
        if(isSuffix(c)) {
            return NumericState.SUFFIX;
        }
        return NumericState.VALID_END;
    }

    /**
     * For 1.5e-3 the path is FIRST_DIGIT, '.' to DECIMAL, 'e' to EXPONENT, '-' to EXPONENT_SIGN,
     * '3' to LAST_DIGIT, and the next non-digit to VALID_END.
     */
    protected NumericState nextStateForFirstDigit(char c) {
        if (c == '.') {
            return NumericState.DECIMAL;
        }
        if (c == 'e' || c == 'E') {
            return NumericState.EXPONENT;
        }
        if(isSuffix(c)) {
            return NumericState.SUFFIX;
        }
        return NumericState.VALID_END;
    }

    public static enum NumericState {
        FIRST_DIGIT,
        DECIMAL,
        EXPONENT,
        EXPONENT_SIGN,
        LAST_DIGIT,
        SUFFIX,
        VALID_END,
        INVALID_END;

        /**
         * Only the two states right after an exponent marker or its sign are incomplete, since a
         * digit must still follow.
         */
        public boolean isComplete() {
            return (! (this == EXPONENT || this == EXPONENT_SIGN));
        }

        public boolean isEnd() {
            return this == VALID_END || this == INVALID_END;
        }

        public boolean isValid() {
            return this != INVALID_END && this.isComplete();
        }
    }
}
