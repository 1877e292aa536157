package valvirel.core.jaf.csrf;

/**
 * An exception that is thrown when a CSRF attack is detected.
 */
public class CSRFException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Package-private constructor.
     *
     * @param message the detailed message
     */
    CSRFException(String message) {
        // Only code in this package can raise it, so each message is one of the fixed texts chosen
        // by the token checks.
        super(message);
    }

}
