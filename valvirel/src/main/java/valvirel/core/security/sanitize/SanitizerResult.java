package valvirel.core.security.sanitize;

/**
 * Outcome of sanitizing a request value.
 */
public enum SanitizerResult {
	/**
	 * The value changes no syntax where request data ends up.
	 */
	SAFE,
	/**
	 * The value breaks out of a quoted context, but shows no sign of a working attack.
	 */
	UNDETERMINED,
	/**
	 * The value injects markup or SQL and the rule blocks it: the caller drops the value or fails
	 * the request.
	 */
	ATTACK
}
