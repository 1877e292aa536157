/*
 * Verification outcomes, each carrying a safe flag: VALID and LEXICAL_ERROR report safe, while
 * SYNTAX_OVERFLOW and SYNTAX_UNDERFLOW do not.
 */
package valvirel.core.jaf.sql;

import drlvm.unsafe.Inaccessible;

@Inaccessible
public enum SyntaxVerificationResult {
	VALID(true),
	LEXICAL_ERROR(true),
	SYNTAX_OVERFLOW(false),
	SYNTAX_UNDERFLOW(false);
	
	private final boolean safe;
	
	private SyntaxVerificationResult(boolean safe) {
		this.safe = safe;
	}
	
	public final boolean isSafe() {
		return safe;
	}
}
