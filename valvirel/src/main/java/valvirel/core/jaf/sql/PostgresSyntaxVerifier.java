package valvirel.core.jaf.sql;

/**
 * Postgres tokenizer for the base verifier. Every verify method returns the end index of the
 * token, or a negated index where verification failed.
 */
class PostgresSyntaxVerifier extends SQLSyntaxVerifier<PostgresSQLToken> {

	private static final char[] DELIMITER_CHARS = new char[] {
			'~', '!', '@', '#', '%', '^', '&', '|', '`', '?', '+', '-', '*', '/', '<', '>', '=', '(', ')', '[', ']', '{', '}', ',', ':', ';' };

	/**
	 * These chars decide the handling of a trailing + or - in a delimiter run. If the run contains
	 * none of them, a final + or - is split off, so "=-1" reads as "=" followed by a signed
	 * number.
	 */
	private static final char[] ALLOWED_DELIMITER_CHARS_WITH_ENDING_PLUS_MINUS = new char[] { '~', '!', '@', '#', '%', '^', '&', '|', '`', '?' };

	@Override
	protected boolean isComment(PostgresSQLToken token, String source, int startIndex) {

		if (token == PostgresSQLToken.SINGLE_LINE_COMMENT) {
			return isSingleLineComment(source, startIndex);
		}
		else if (token == PostgresSQLToken.MULTI_LINE_COMMENT) {
			return isMultiLineComment(source, startIndex);
		}
		return false;
	}

	@Override
	protected PostgresSQLToken getUnknownToken() {
		return PostgresSQLToken.UNKNOWN_TOKEN;
	}

	@Override
	protected PostgresSQLToken identifyNextToken(String source, int startIndex) {

		if (isSingleLineComment(source, startIndex)) {
			return PostgresSQLToken.SINGLE_LINE_COMMENT;
		}
		else if (isMultiLineComment(source, startIndex)) {
			return PostgresSQLToken.MULTI_LINE_COMMENT;
		}
		else if (isNumericLiteral(source, startIndex)) {
			return PostgresSQLToken.NUMERIC_LITERAL;
		}
		else if (isDollarQuotedStringLiteral(source, startIndex)) {
			return PostgresSQLToken.DOLLAR_QUOTED_STRING_LITERAL;
		}
		else if (isSingleQuotedStringLiteral(source, startIndex)) {
			return PostgresSQLToken.SINGLE_QUOTED_STRING_LITERAL;
		}
		else if (isEscapedStringLiteral(source, startIndex)) {
			return PostgresSQLToken.ESCAPED_STRING_LITERAL;
		}
		else if (isUnicodeLiteral(source, startIndex)) {
			return PostgresSQLToken.UNICODE_LITERAL;
		}
		else if (isHexadecimalLiteral(source, startIndex)) {
			return PostgresSQLToken.HEX_LITERAL;
		}
		else if (isBitStringLiteral(source, startIndex)) {
			return PostgresSQLToken.BITSTRING_LITERAL;
		}
		else if (isQuotedIdentifier(source, startIndex)) {
			return PostgresSQLToken.QUOTED_IDENTIFIER;
		}
		else if (isIdentifier(source, startIndex)) {
			return PostgresSQLToken.IDENTIFIER;
		}
		else if (containsDelimiterFromRange(source, startIndex, DELIMITER_CHARS)) {  // must be last
			if (isCompoundDelimiter(source, startIndex)) {
				return PostgresSQLToken.COMPOUND_DELIMITER;
			}
			return PostgresSQLToken.LENGTH_ONE_DELIMITER;
		}

		return PostgresSQLToken.UNKNOWN_TOKEN;
	}

	/**
	 * <p>Check if the next token to be parsed from the specified position in the source is a compound delimiter. At most the first 3 characters are
	 * inspected. If 3 successive delimiter characters are found, the token is a compound delimiter. If exactly 2 are found, the token is a compound
	 * delimiter unless it contains none of the {@link #ALLOWED_DELIMITER_CHARS_WITH_ENDING_PLUS_MINUS} chars and ends with a + or - sign, in which case
	 * it might be a delimiter followed by a +/- sign.</p>
	 *
	 * @param source the code in which to identify the next token
	 * @param startIndex start index of the next token to identify
	 *
	 * @return  true if the next token in the specified query code is a compound delimiter, false otherwise.
	 */
	private static boolean isCompoundDelimiter(String source, int startIndex) {

		int compoundDelimiterChars = 0;
		boolean delimiterCharsMet = false;

		// At most three chars are inspected, because isCompoundDelimiter only needs to tell a run
		// of 2 from a run of 3 or more.
		while (compoundDelimiterChars < 3 && startIndex + compoundDelimiterChars < source.length()) {
			if (containsDelimiterFromRange(source, startIndex + compoundDelimiterChars, ALLOWED_DELIMITER_CHARS_WITH_ENDING_PLUS_MINUS)) {
				delimiterCharsMet = true;
			}
			else if (!containsDelimiterFromRange(source, startIndex + compoundDelimiterChars, DELIMITER_CHARS)) { // delimiters might be followed by whitespace
				break;
			}
			compoundDelimiterChars++;
		}

		// With a run of 0 the index is startIndex - 1. That is not reached from identifyNextToken,
		// which has already seen a delimiter at startIndex.
		char lastToken = source.charAt(Math.min(startIndex + compoundDelimiterChars - 1, source.length()));
		// A run of 3 or more is always compound. A run of 2 such as "<-" is not compound unless it
		// contains an allowed char, because "-" may start a signed operand.
		return compoundDelimiterChars > 2 || compoundDelimiterChars == 2 && (delimiterCharsMet || (lastToken != '+' && lastToken != '-'));
	}

	private static boolean containsDelimiterFromRange(String source, int startIndex, char[] delimiterRange) {

		for (char delimiterChar : delimiterRange) {
			if (source.charAt(startIndex) == delimiterChar) {
				return true;
			}
		}
		return false;
	}

	/**
	 * <p>Verify the compound delimiter token found at the specified start index in the source and return the end index of the compound delimiter.</p>
	 * <p>If the sequence of delimiter characters contains none of the {@link #ALLOWED_DELIMITER_CHARS_WITH_ENDING_PLUS_MINUS} chars and ends with a + or -
	 * sign, its last char is excluded from the token, otherwise the token comprises the entire sequence of delimiter characters.</p>
	 *
	 * @param source the query code
	 * @param startIndex start index of this token
	 *
	 * @return the end of this token
	 */
	private static int verifyCompoundDelimiter(String source, int startIndex) {

		int currIndex = startIndex;
		boolean delimiterCharsMet = false;

		while (currIndex < source.length()) {
			if (containsDelimiterFromRange(source, currIndex, ALLOWED_DELIMITER_CHARS_WITH_ENDING_PLUS_MINUS)) {
				delimiterCharsMet = true;
			}
			else if (!containsDelimiterFromRange(source, currIndex, DELIMITER_CHARS)) {
				// currIndex > startIndex here, because the caller only reaches this after
				// identifyNextToken matched a delimiter at startIndex.
				boolean endsWithSign = (source.charAt(currIndex - 1) == '+' || source.charAt(currIndex - 1) == '-');
				return delimiterCharsMet || !endsWithSign ? currIndex : currIndex - 1;
			}
			currIndex++;
		}

		return source.length();
	}

	@Override
	protected int verifyNextToken(PostgresSQLToken token, String source, int startIndex) {

		switch (token) {
			case LENGTH_ONE_DELIMITER:
				return startIndex + 1;
			case COMPOUND_DELIMITER:
				return verifyCompoundDelimiter(source, startIndex);
			case SINGLE_LINE_COMMENT:
				return verifySingleLineComment(source, startIndex);
			case MULTI_LINE_COMMENT:
				return verifyMultiLineComment(source, startIndex);
			case DOLLAR_QUOTED_STRING_LITERAL:
				return verifyDollarQuotedStringLiteral(source, startIndex);
			case SINGLE_QUOTED_STRING_LITERAL:
				return verifySingleQuotedStringLiteral(source, startIndex);
			case ESCAPED_STRING_LITERAL:
				return verifyEscapedStringLiteral(source, startIndex);
			case UNICODE_LITERAL:
				return verifyUnicodeLiteral(source, startIndex);
			case HEX_LITERAL:
				return verifyHexadecimalLiteral(source, startIndex);
			case BITSTRING_LITERAL:
				return verifyBitStringLiteral(source, startIndex);
			case NUMERIC_LITERAL:
				return verifyNumericLiteral(source, startIndex);
			case IDENTIFIER:
				return verifyIdentifier(source, startIndex);
			case QUOTED_IDENTIFIER:
				return verifyQuotedIdentifier(source, startIndex);
			default:
				// Unknown tokens report failure as the negated start index.
				return startIndex * -1;
		}
	}

	private static boolean isSingleLineComment(String source, int startIndex) {
		return source.regionMatches(startIndex, "--", 0, 2);
	}

	private static boolean isMultiLineComment(String source, int startIndex) {
		return source.regionMatches(startIndex, "/*", 0, 2);
	}

	private static int verifySingleLineComment(String source, int startIndex) {

		int length = source.length();
		int currIndex = startIndex + 2;

		// The loop ends after the first line break, and the break chars are counted as part of the
		// comment.
		while (currIndex < length) {
			// if the end of the comment has been found, the terminating sequence (e.g. line break chars) is skipped as well
			int endIndex = skipLineTerminatingSequence(source, currIndex);
			if (endIndex != currIndex) {
				return endIndex;
			}
			else {
				++currIndex;
			}
		}

		return length; // comment until end of query code
	}

	// skip line-terminating sequence chars if they are found at this position and return new index
	private static int skipLineTerminatingSequence(String source, int index) {

		char currentChar = source.charAt(index);

		if (currentChar == '\n') {
			return index + 1;
		}
		else if (currentChar == '\r') {
			index++;
			if (index < source.length() && source.charAt(index) == '\n') {
				return index + 1;
			}
			return index;
		}

		return index;
	}

	private static int verifyMultiLineComment(String source, int startIndex) {

		int endIndex = source.indexOf("*/", startIndex + 2);
		if (endIndex >= 0) {
			return endIndex + 2;
		}
		// return source length in case of malformed multi-line comment
		return source.length();
	}

	private static boolean isNumericLiteral(String source, int startIndex) {

		char currentChar = source.charAt(startIndex);
		int length = source.length();

		// At most one sign and one '.' are skipped before the digit check. For example, "-.5" is
		// numeric but "-." is not.
		if (currentChar == '-' || currentChar == '+') {
			if (++startIndex >= length) {
				return false;
			}
			currentChar = source.charAt(startIndex);
		}

		if (currentChar == '.') {
			if (++startIndex >= length) {
				return false;
			}
			currentChar = source.charAt(startIndex);
		}

		return Character.isDigit(currentChar);
	}

	private int verifyNumericLiteral(String source, int startIndex) {

		int currIndex = startIndex;
		char currentChar = source.charAt(currIndex);

		if (currentChar == '+' || currentChar == '-') {
			currentChar = source.charAt(++currIndex);
		}

		NumericStateVerifier.NumericState numericState = NumericStateVerifier.NumericState.FIRST_DIGIT;

		if (currentChar == '.') {
			numericState = NumericStateVerifier.NumericState.DECIMAL;
			currentChar = source.charAt(++currIndex);
		}

		if (!getNumericVerifier().isDigit(currentChar)) {
			return currIndex * -1;
		}

		int length = source.length();
		int endIndex;

		// skipDigits jumps over digit runs. The state machine then judges the first non-digit: a
		// '.', an exponent marker, or the end of the literal.
		while ((endIndex = skipDigits(source, currIndex, length)) < length) {
			currentChar = source.charAt(endIndex);
			NumericStateVerifier.NumericState nextState = getNumericVerifier().verifyNumericState(numericState, currentChar);
			// After an exponent marker the next char, which may be a sign, is consumed in the same
			// step, so "1e-5" does not stop at the '-'.
			if (nextState == NumericStateVerifier.NumericState.EXPONENT && endIndex + 1 < length) {
				currentChar = source.charAt(endIndex + 1);
				nextState = getNumericVerifier().verifyNumericState(nextState, currentChar);
				numericState = nextState;
				endIndex++;
			}
			else {
				numericState = nextState;
			}
			if (numericState.isEnd()) {
				break;
			}
			currIndex = endIndex + 1;
		}

		// If the loop stopped before reaching a complete state, the char at currIndex gets one
		// more transition so that validity can be judged.
		if (!numericState.isComplete() && currIndex < length) {
			numericState = getNumericVerifier().verifyNumericState(numericState, source.charAt(currIndex));
		}

		return numericState.isValid() ? endIndex : endIndex * -1;
	}

	private static boolean isSingleQuotedStringLiteral(String source, int startIndex) {
		return source.charAt(startIndex) == '\'';
	}

	private static int verifySingleQuotedStringLiteral(String source, int index) {

		int length = source.length();
		char startChar = source.charAt(index++);

		while (index < length) {
			// A doubled quote char is an escaped quote and does not end the literal. For example,
			// in 'it''s' the literal ends only after the final quote.
			if (source.charAt(index) == startChar && (++index >= length || source.charAt(index) != startChar)) {
				return index;
			}
			index++;
		}

		// An unterminated literal reports failure as the negated source length.
		return length * -1;
	}

	private static boolean isDollarQuotedStringLiteral(String source, int index) {

		if (source.charAt(index) != '$') {
			return false;
		}
		index++;

		while (index < source.length()) {
			char currentChar = source.charAt(index);
			if (currentChar == '$') {
				break;
			}
			else if (WHITESPACE_CHECKER.matches(currentChar) || (currentChar < 128 && currentChar != '_' && !LETTER_OR_DIGIT_CHECKER.matches(currentChar))) {
				return false;
			}
			index++;
		}

		// true only if the closing $ of the tag has been found
		return index != source.length();
	}

	private static int verifyDollarQuotedStringLiteral(String source, int startIndex) {

		// look for the closing sequence matching the opening sequence
		int index = startIndex;
		int endIndex = source.indexOf('$', startIndex + 1);
		// For "$tag$" the value is 3. An empty tag, as in "$$", gives 0.
		int matchLength = endIndex - 1 - index;  // length of the tag, which might be 0 e.g. when $$ is expected
		index = endIndex + 1;  // start from the next char after the initial $

		while (index < source.length()) {

			int matchIndex;

			if ((matchIndex = source.indexOf('$', index)) == -1) {
				break;
			}
			// There is nothing between the successive dollar chars.
			else if (matchLength == 0) {
				 if (++matchIndex < source.length() && source.charAt(matchIndex) == '$') {
					 return ++matchIndex;
				 }
			}
			else if (source.regionMatches(startIndex, source, matchIndex, matchIndex + matchLength + 2 - matchIndex)) {
				return matchIndex + matchLength + 2;
			}
			index = matchIndex + 1;
		}

		return source.length() * -1;  // opening sequence not closed
	}

	private static boolean isEscapedStringLiteral(String source, int index) {
		return source.startsWith("E'", index) || source.startsWith("e'", index);
	}

	private static int verifyEscapedStringLiteral(String source, int index) {

		// verify literal using single-quotes quote
		int endIndex = verifySingleQuotedStringLiteral(source, index + 1);

		// if the single quote is actually escaped, keep verifying recursively until found unescaped
		if (endIndex >= 2 && endIndex < source.length() && source.charAt(endIndex - 2) == '\\' && countSuccessiveBackslashes(source, endIndex - 2) % 2 != 0) {
				return verifyEscapedStringLiteral(source, endIndex - 2);
		}

		return endIndex;
	}

	private static int countSuccessiveBackslashes(String source, int index) {

		int count = 0;
		int prevIndex = index;

		while (prevIndex >= 0 && source.charAt(prevIndex) == '\\') {
			count++;
			prevIndex--;
		}

		return count;
	}

	private static boolean isUnicodeLiteral(String source, int index) {
		return source.startsWith("U&'", index) || source.startsWith("u&'", index);
	}

	private static int verifyUnicodeLiteral(String source, int index) {
		// index + 2 points at the quote after "U&", so the literal is verified as a plain quoted
		// string.
		return verifySingleQuotedStringLiteral(source, index + 2);
	}

	private static boolean isHexadecimalLiteral(String source, int index) {
		return source.startsWith("X'", index) || source.startsWith("x'", index);
	}

	private static int verifyHexadecimalLiteral(String source, int index) {
		return verifyPrefixedStringLiteral(source, index, HEX_CHECKER);
	}

	private static boolean isBitStringLiteral(String source, int index) {
		return source.startsWith("B'", index) || source.startsWith("b'", index);
	}

	private static int verifyBitStringLiteral(String source, int index) {
		return verifyPrefixedStringLiteral(source, index, BINARY_CHECKER);
	}

	private static int verifyPrefixedStringLiteral(String source, int index, CharChecker checker) {

		index += 2;

		while (index < source.length()) {
			if (source.charAt(index) == '\'') {
				return ++index;
			}
			// Line breaks inside hex and bit strings are skipped before the char check.
			int nextIndex = skipLineTerminatingSequence(source, index);
			if (nextIndex != index) {
				index = nextIndex;
				continue;
			}
			if (!checker.matches(source.charAt(index))) {
				return index * -1;
			}
			index++;
		}

		return index * -1;
	 }

	private static boolean isQuotedIdentifier(String source, int index) {
		return source.charAt(index) == '"';
	}

	private static boolean isIdentifier(String source, int index) {

		char currentChar = source.charAt(index);

		return isUnicodeIdentifier(source, index) || Character.isLetter(currentChar) || currentChar == '_' || currentChar == '$';
	}

	private static boolean isUnicodeIdentifier(String source, int index) {
		return source.startsWith("U&\"", index) || source.startsWith("u&\"", index);
	}

	private static boolean isMultiPartIdentifier(String source, int index) {
		return index >= 0 && index < source.length() && source.charAt(index) == '.';
	}

	/**
	 * <p>Verify the identifier portion of the identifier for correctness and return the end index of the identifier. If the identifier is followed by quoted or
	 * unquoted identifier part(s), that is, it is part of a multipart identifier, the end of the entire multipart identifier is computed.</p>
	 *
	 * @param source the query code
	 * @param startIndex start index of this token
	 *
	 * @return end of this token
	 */
	private static int verifyIdentifier(String source, int startIndex) {

		int length = source.length();
		int endIndex = startIndex + 1;

		while (endIndex < length) {

			// unicode escape sequences can occur as part of an identifier beyond the first letter
			if (isUnicodeIdentifier(source, endIndex - 1)) {
				endIndex = verifySingleQuotedStringLiteral(source, endIndex + 1);
			}
			else {
				char currentChar = source.charAt(endIndex);
				boolean isIdentifierPart = currentChar == '$' || currentChar == '_' || LETTER_OR_DIGIT_CHECKER.matches(currentChar);
				// Chars at or above 128 are accepted as identifier parts without further checks.
				if (isIdentifierPart || currentChar >= 128) {
					endIndex++;
					continue;
				}
			}

			// if this is followed by further identifier part(s)
			if (isMultiPartIdentifier(source, endIndex)) {
				// After a '.', the next part can be '*', a quoted identifier or an identifier.
				// Recursion continues for as many parts as there are.
				return verifyMultiPartIdentifier(source, endIndex + 1);
			}

			return endIndex;
		}

		return length;
	}

	private static int verifyMultiPartIdentifier(String source, int index) {

		if (index < source.length()) {
			if (source.charAt(index) == '*') {
				return ++index;
			}
			else if (isQuotedIdentifier(source, index)) {
				return verifyQuotedIdentifier(source, index);
			}
			else if (isIdentifier(source, index)) {
				return verifyIdentifier(source, index);
			}
		}
		return index * -1;
	}

	private static int verifyQuotedIdentifier(String source, int index) {

		// The quote char is taken from the source, so the string-literal rule also handles '"' and
		// a doubled "" inside the name.
		int endIndex = verifySingleQuotedStringLiteral(source, index);

		if (endIndex < 0) {
			endIndex = source.length() * -1;
		}
		else if (endIndex < source.length() && isMultiPartIdentifier(source, endIndex)) {
			return verifyMultiPartIdentifier(source, endIndex + 1);
		}
		return endIndex;
	}

	@Override
	protected NumericStateVerifier getNumericVerifier() {
		return NUMERIC_STATE_VERIFIER;
	}

	private static final NumericStateVerifier NUMERIC_STATE_VERIFIER = new NumericStateVerifier() {

		@Override
		protected boolean isDigit(char c) {
			return DIGIT_CHECKER.matches(c);
		}

		@Override
		protected boolean isSuffix(char c) {
			return false;
		}

		@Override
		protected NumericState nextStateForSuffix() {
			// isSuffix always returns false, so this state should never be requested for Postgres
			// numbers.
			throw new IllegalStateException("SUFFIX is not a valid state");
		}
	};

	@Override
	protected PostgresSQLToken getLengthOneDelimiterToken() {
		return PostgresSQLToken.LENGTH_ONE_DELIMITER;
	}

	@Override
	public DatabaseVendor getDatabaseVendor() {
		return DatabaseVendor.POSTGRES;
	}
}
