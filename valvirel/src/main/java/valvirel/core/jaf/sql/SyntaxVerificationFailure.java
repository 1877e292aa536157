/*
 * Holds one verification failure: the result kind, the character index where it occurred, and a
 * description.
 */
package valvirel.core.jaf.sql;

final class SyntaxVerificationFailure {
	
	final SyntaxVerificationResult reason;
	final int index;
	final String description;
	
	SyntaxVerificationFailure(SyntaxVerificationResult reason, int index, String description) {
		this.reason = reason;
		this.index = index;
		this.description = description;
	}
	
}
