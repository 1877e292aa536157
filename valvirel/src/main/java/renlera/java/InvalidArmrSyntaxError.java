package renlera.java;

/**
 * Unchecked error thrown for malformed Armr syntax.
 */
public class InvalidArmrSyntaxError extends RuntimeException {
	/**
	 * Constructs an <code>InvalidArmrSyntaxError</code> with the
	 * specified detail message.
	 *
	 * @param message the detail message.
	 */
	public InvalidArmrSyntaxError(String message) {
		super(message);
	}
}
