package valvirel.core.security.sanitize;

/**
 * Thrown by the {@link Inspector} when a value of a deserialized object is classified as an
 * attack; the framework hooks turn it into the framework's own exception.
 */
public class SanitizerException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The message is fixed, so nothing from the rejected value is carried into the exception.
	 */
	public SanitizerException() {
		super("A payload has been classified as malicious");
	}
}
