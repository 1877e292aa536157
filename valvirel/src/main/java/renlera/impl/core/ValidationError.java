package renlera.impl.core;

/**
 * Thrown for an invalid part of a rule, such as a metadata entry; the rule validators turn it into
 * an {@link InvalidArmrRuleException}.
 */
public class ValidationError extends Exception {

    /**
     * Takes only a message; there is no constructor with a cause.
     */
    public ValidationError(String message) {
        super(message);
    }
}
