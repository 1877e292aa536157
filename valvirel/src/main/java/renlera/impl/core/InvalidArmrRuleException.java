package renlera.impl.core;

/**
 * Thrown by the validators for a rule that breaks the ARMR language.
 */
public class InvalidArmrRuleException extends Exception {

    /**
     * Checked, so every caller of a validator must catch or declare it.
     */
    public InvalidArmrRuleException(String message) {
        super(message);
    }

    public InvalidArmrRuleException(String message, Throwable cause) {
        super(message, cause);
    }
}
