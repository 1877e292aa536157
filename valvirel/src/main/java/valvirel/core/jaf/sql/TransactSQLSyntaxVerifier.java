package valvirel.core.jaf.sql;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * This class provides the implementation of the abstract SQLSyntaxVerifier class to support
 * verification of SQL statements built to comply with standard T-SQL syntax rules.
 */

@SuppressWarnings({ "AnonymousInnerClassMayBeStatic", "ReturnOfInnerClass", "StaticInitializerReferencesSubClass" })
public class TransactSQLSyntaxVerifier extends SQLSyntaxVerifier<MSSQLToken> {

	//----  Constants

	/** Prefix tree containing all possible delimiters that are either length one or length two */
	private static final PrefixTree PREFIX_TREE = new PrefixTree();

	static {
		PREFIX_TREE.addAll(Arrays.asList(
				"+", "-", "*", "/", "%", "&", "|", "^", "~", "=", ">", "<", ">=", "<=", "<>", "!<", "!=", "!>", "(", ")", ";", ",", ":"
		));
	}

	/** CharChecker instance to check digit, '@', '$', '_', '#' or alphabetical character */
	protected static final CharChecker REGULAR_IDENTIFIER_CHECKER = new CharChecker() {

		@Override
		public boolean matches(char ch) {
			// Characters allowed after the first one in an unquoted identifier; '$' may appear
			// here but cannot start a name.
			return ch == '@' || ch == '$' || ch == '_' || ch == '#' || LETTER_OR_DIGIT_CHECKER.matches(ch);
		}
	};

	/** CharChecker instance to check '.', '@', '_', '#' or alphabetical character */
	protected static final CharChecker REGULAR_IDENTIFIER_LEADING_CHARACTER_CHECKER = new CharChecker() {

		@Override
		public boolean matches(char ch) {
			// Characters allowed as the first character of an identifier. '.' is included so that
			// a leading part separator is consumed as an identifier start.
			return ch == '.' || ch == '@' || ch == '_' || ch == '#' || LETTER_CHECKER.matches(ch);
		}
	};

	/**
	 * CharChecker instance to check currency symbol
	 */
	protected static final CharChecker CURRENCY_SYMBOL_CHECKER = new CharChecker() {

		/** List of all allowed currency symbols */
		private Set<Character> ALLOWED_CHARS = new HashSet<Character>() {{
			addAll(Arrays.asList(
					'\u0024', '\u00A2', '\u00A3', '\u00A4', '\u00A5', '\u09F2',
			        '\u09F3', '\u0E3F', '\u17DB', '\u20A0', '\u20A1', '\u20A2',
			        '\u20A3', '\u20A4', '\u20A5', '\u20A6', '\u20A7', '\u20A8',
			        '\u20A9', '\u20AA', '\u20AB', '\u20AC', '\u20AD', '\u20AE',
			        '\u20AF', '\u20B0', '\u20B1', '\uFDFC', '\uFE69', '\uFF04',
			        '\uFFE0', '\uFFE1', '\uFFE5', '\uFFE6'));
		}};

		@Override
		public boolean matches(char ch) {
			return ALLOWED_CHARS.contains(ch);
		}
	};

	/** CharChecker instance to check character within delimited identifier */
	protected static final CharChecker DELIMITED_IDENTIFIER_CHECKER = new CharChecker() {

		/** List of all allowed characters within delimited identifier */
		private Set<Character> ALLOWED_CHARS = new HashSet<Character>() {{
			addAll(Arrays.asList('~', '-', '!', '{', '%', '}', '^', '\'', '&', '.', '(', '\\', ')', '`'));
		}};

		@Override
		public boolean matches(char ch) {
			// Inside brackets or quotes, whitespace and a set of punctuation marks are also
			// allowed.
			return Character.isWhitespace(ch) || REGULAR_IDENTIFIER_CHECKER.matches(ch) || ALLOWED_CHARS.contains(ch);
		}
	};

	//-- Numeric state machine validator

	/** Helper class for verification of numeric states */
	private static final NumericStateVerifier NUMERIC_STATE_VERIFIER = new NumericStateVerifier() {

		@Override
		protected NumericState nextStateForSuffix() {
			// T-SQL numbers take no type suffix; isSuffix always returns false, so this state
			// should never be reached.
			throw new IllegalStateException("SUFFIX is not a valid state for TransactSQLCodec");
		}

		@Override
		protected boolean isDigit(char ch) {
			return DIGIT_CHECKER.matches(ch);
		}

		@Override
		protected boolean isSuffix(char ch) {
			return false;
		}
	};

	/**
	 * @see NumericStateVerifier
	 */
	@Override
	protected NumericStateVerifier getNumericVerifier() {
		return NUMERIC_STATE_VERIFIER;
	}

	//-- Instance variables

	/**
	 * Flag to indicate if quoted_identifier mode is ON. If quoted_identifer is ON,
	 * double-quotes are used to delimit identifiers instead of strings. If double-quotes
	 * are encountered and quoted_identifer is OFF, always treat as string.
	 */
	private final boolean quotedIdentifierMode;

	//----  Constructor

	/**
	 * Not publicly accessible for instantiation. Use create() instead.
	 */
	TransactSQLSyntaxVerifier(boolean quotedIdentifierMode) {
		this.quotedIdentifierMode = quotedIdentifierMode;
	}

	//----  Abstract SQLSyntaxVerifier Implementations

	/**
	 * @see SQLSyntaxVerifier
	 */
	@Override
	protected MSSQLToken identifyNextToken(String sqlStatement, int nextFreeChar) {

		// Check for comment

		if ( isSingleLineComment(sqlStatement, nextFreeChar) ) {
			return MSSQLToken.SINGLE_LINE_COMMENT;
		}

		if ( isMultiLineComment(sqlStatement, nextFreeChar) ) {
			return MSSQLToken.MULTI_LINE_COMMENT;
		}

		// Check for data literal type (including invalid) starter

		// Only lowercase "0x" starts a hex literal; it is tested before the numeric check because
		// '0' is a digit, so "0X" begins as a numeric literal.
		if ( isHexadecimalLiteral(sqlStatement, nextFreeChar) ) {
			return MSSQLToken.HEX_LITERAL;
		}

		// Check for numeric before delimiter because it may start with a period
		if ( isNumericLiteral(sqlStatement, nextFreeChar) ) {
			return MSSQLToken.NUMERIC_LITERAL;
		}

		// Tested before the identifier check because 'N' is also a valid identifier start; N'abc'
		// must be read as a Unicode string and not as the identifier N.
		if ( isStringLiteral(sqlStatement, nextFreeChar) ) {
			return MSSQLToken.STRING_LITERAL;
		}

		// Tested before the identifier check because '.' is a valid leading identifier character;
		// ".[x]" must be read as a delimited identifier.
		if ( isDelimitedIdentifier(sqlStatement, nextFreeChar) ) {
			return MSSQLToken.SPECIAL_IDENTIFIER;
		}

		if ( isIdentifier(sqlStatement, nextFreeChar) ) {
			return MSSQLToken.IDENTIFIER;
		}

		if ( isMoneyLiteral(sqlStatement, nextFreeChar) ) {
			return MSSQLToken.MONEY;
		}

		// Check for a delimiter of length one or two
		int delimiterLength = getDelimiterLength(sqlStatement, nextFreeChar);
		if ( delimiterLength > 0 ) {
			switch ( delimiterLength ) {
				case 1:
					return MSSQLToken.LENGTH_ONE_DELIMITER;
				case 2:
					return MSSQLToken.LENGTH_TWO_DELIMITER;
			}
		}

		return MSSQLToken.UNKNOWN_TOKEN;
	}

	/**
	 * @see SQLSyntaxVerifier
	 */
	@Override
	protected int verifyNextToken(MSSQLToken token, String sqlStatement, int nextFreeChar) {

		switch (token) {

			case LENGTH_ONE_DELIMITER:
				return nextFreeChar + 1;

			case LENGTH_TWO_DELIMITER:
				return nextFreeChar + 2;

			case SINGLE_LINE_COMMENT:
				return verifySingleLineComment(sqlStatement, nextFreeChar);

			case MULTI_LINE_COMMENT:
				return verifyMultiLineComment(sqlStatement, nextFreeChar);

			case STRING_LITERAL:
				return verifyStringLiteral(sqlStatement, nextFreeChar);

			case NUMERIC_LITERAL:
				return verifyNumericLiteral(sqlStatement, nextFreeChar);

			case IDENTIFIER:
				return verifyIdentifier(sqlStatement, nextFreeChar);

			case SPECIAL_IDENTIFIER:
				return verifyDelimitedIdentifier(sqlStatement, nextFreeChar);

			case HEX_LITERAL:
			    return verifyHexadecimalLiteral(sqlStatement, nextFreeChar);

			case MONEY:
				return verifyMoneyLiteral(sqlStatement, nextFreeChar);

			default:
				break;
		}

		// A negative position signals a syntax error at that offset; a token with no verifier case
		// is rejected here.
		return (nextFreeChar * -1);
	}

	/**
	 * @see SQLSyntaxVerifier
	 */
	@Override
	protected MSSQLToken getUnknownToken() {
		return MSSQLToken.UNKNOWN_TOKEN;
	}

	/**
	 * @see SQLSyntaxVerifier
	 */
	@Override
	protected MSSQLToken getLengthOneDelimiterToken() {
		return MSSQLToken.LENGTH_ONE_DELIMITER;
	}

	/**
	 * @see SQLSyntaxVerifier
	 */
	@Override
	public DatabaseVendor getDatabaseVendor() {
		return DatabaseVendor.MSSQL;
	}

	//----  Private Helper Methods

	/**
	 * Verifies that character(s) starting at next free character is a Transact-SQL delimiter in
	 * tables of special characters, and returns delimiter length.
	 *
	 * @param sqlStatement String containing SQL text
	 * @param nextFreeChar int position of next free character
	 * @return int delimiter length
	 */
	private int getDelimiterLength(String sqlStatement, int nextFreeChar) {
		return PREFIX_TREE.getLongestPrefixLength(sqlStatement, nextFreeChar);
	}

	/**
	 * Verifies that character(s) starting at next free character represent a type of string literal
	 *
	 * @param sqlStatement String containing SQL text
	 * @param nextFreeChar int position of next free character
	 * @return boolean flag to indicate if next string is a string literal
	 */
	private boolean isStringLiteral(String sqlStatement, int nextFreeChar) {
		char triggerChar = sqlStatement.charAt(nextFreeChar);
		if ( triggerChar == 'N' ) {
			nextFreeChar++;
			if ( nextFreeChar >= sqlStatement.length() ) {
				return false;
			}
			triggerChar = sqlStatement.charAt(nextFreeChar);
		}
		// Double quotes delimit strings only when quoted identifier mode is off; in that mode they
		// delimit identifiers instead.
		return triggerChar == '\'' ||
					triggerChar == '"' && !quotedIdentifierMode;
	}

	/**
	 * Verifies that character(s) starting at next free character represents a delimited identifier (square brackets or
	 * double quotes)
	 *
	 * @param sqlStatement String containing SQL text
	 * @param nextFreeChar int position of next free character
	 * @return boolean flag to indicate if next string is a delimited identifier
	 */
	private boolean isDelimitedIdentifier(String sqlStatement, int nextFreeChar) {
		char triggerChar = sqlStatement.charAt(nextFreeChar);
		if ( triggerChar == '.' ) {
			// NOTE: Attempt to handle the case of .[Identifier1]...
			if ( nextFreeChar + 1 >= sqlStatement.length() ) {
				return false;
			}
			triggerChar = sqlStatement.charAt(nextFreeChar + 1);
		}
		// Square brackets always delimit identifiers, whatever the quoted identifier mode.
		return triggerChar == '"' && quotedIdentifierMode ||
					triggerChar == '[';
	}

	/**
	 * Verifies that character(s) starting at next free character represent a type of identifiers
	 *
	 * @param sqlStatement String containing SQL text
	 * @param nextFreeChar int position of next free character
	 * @return boolean flag to indicate if next string is an identifier
	 */
	private boolean isIdentifier(String sqlStatement, int nextFreeChar) {
		return REGULAR_IDENTIFIER_LEADING_CHARACTER_CHECKER.matches(sqlStatement.charAt(nextFreeChar));
	}

	/**
	 * Verifies that character(s) starting at next free character represent a type of numeric literal
	 *
	 * @param sqlStatement String containing SQL text
	 * @param nextFreeChar int position of next free character
	 * @return boolean flag to indicate if next string is a numeric literal
	 */
	private boolean isNumericLiteral(String sqlStatement, int nextFreeChar) {
		char triggerChar = sqlStatement.charAt(nextFreeChar);
		// A sign or a leading period counts only if a digit follows it, so "-" alone or "." at the
		// end of the text is not a number.
		if ( triggerChar == '-' || triggerChar == '+' || triggerChar == '.' ) {
			if ( nextFreeChar + 1 >= sqlStatement.length() ) {
				return false;
			}
			triggerChar = sqlStatement.charAt(++nextFreeChar);
		}
		return DIGIT_CHECKER.matches(triggerChar);
	}

	/**
	 * @see SQLSyntaxVerifier
	 */
	@Override
	protected boolean isComment(MSSQLToken commentToken, String sqlStatement, int nextFreeChar) {
		if ( commentToken == MSSQLToken.SINGLE_LINE_COMMENT ) {
			return isSingleLineComment(sqlStatement, nextFreeChar);
		} else if ( commentToken == MSSQLToken.MULTI_LINE_COMMENT ){
			return isMultiLineComment(sqlStatement, nextFreeChar);
		}
		return false;
	}

	/**
	 * Verifies that next free character starts a single line comment
	 *
	 * @param sqlStatement String containing SQL text
	 * @param nextFreeChar int position of next free character
	 * @return boolean flag to indicate if next string is single line comment
	 */
	private boolean isSingleLineComment(String sqlStatement, int nextFreeChar) {
		return sqlStatement.startsWith("--", nextFreeChar);
	}

	/**
	 * Verifies that next free character starts a multi-line comment
	 *
	 * @param sqlStatement String containing SQL text
	 * @param nextFreeChar int position of next free character
	 * @return boolean flag to indicate if next string is multi-line comment
	 */
	private boolean isMultiLineComment(String sqlStatement, int nextFreeChar) {
		return sqlStatement.startsWith("/*", nextFreeChar);
	}

	/**
	 * Assumes that character at next free character is the beginning of a single line comment, and returns
	 * next free character in text that is not part of the comment.
	 *
	 * @param sqlStatement String containing SQL text
	 * @param nextFreeChar int position of next free character
	 * @return int next free character position
	 */
	private int verifySingleLineComment(String sqlStatement, int nextFreeChar) {
		int length = sqlStatement.length();
		// The scan starts at the second '-', which is never a line break, so starting one past
		// nextFreeChar skips nothing that matters.
		for ( int i = nextFreeChar + 1; i < length; i++ ) {
			char ch = sqlStatement.charAt(i);
			if ( ch == '\n' ) {
				return i + 1;
			}
			// A "\r\n" pair is taken as a single line break and a lone '\r' ends the comment too;
			// the returned position is just past the break.
			if ( ch == '\r' ) {
				if ( ++i < length ) {
					if ( sqlStatement.charAt(i) == '\n' ) {
						i++;
					}
				}
				return i;
			}
		}
		// A comment with no line break runs to the end of the text.
		return length;
	}

	/**
	 * Assumes that character at next free character is the beginning of a multi-line comment, and returns
	 * next free character in text that is not part of the comment.
	 *
	 * @param sqlStatement String containing SQL text
	 * @param nextFreeChar int position of next free character
	 * @return int next free character position
	 */
	private int verifyMultiLineComment(String sqlStatement, int nextFreeChar) {
		int pos = sqlStatement.indexOf("*/", nextFreeChar + 2);
		if ( pos >= 0 ) {
			pos += 2;
		}
		return pos;
	}

	/**
	 * Assumes that character at next free character is the beginning of a string literal, and returns
	 * next free character in text that is not part of the string literal.
	 *
	 * @param sqlStatement String containing SQL text
	 * @param nextFreeChar int position of next free character
	 * @return int next free character position
	 */
	private int verifyStringLiteral(String sqlStatement, int nextFreeChar) {
		// Skips the N prefix of a Unicode string; the quote that follows sets the closing
		// character.
		if ( sqlStatement.charAt(nextFreeChar) == 'N' ) {
			nextFreeChar++;
		}
		int length = sqlStatement.length();
		char triggerChar = sqlStatement.charAt(nextFreeChar++);
		while ( nextFreeChar < length ) {
			if ( sqlStatement.charAt(nextFreeChar) == triggerChar ) {
				nextFreeChar++;
				// A doubled quote is an escaped quote inside the literal, so 'it''s' ends only
				// after the last single quote, at offset 7.
				if ( nextFreeChar >= length || sqlStatement.charAt(nextFreeChar) != triggerChar ) {
					return nextFreeChar;
				}
			}
			nextFreeChar++;
		}
		// An unterminated string reports an error at the end of the text.
		return (length * -1);
	}

	/**
	 * Assumes that character at next free character is the beginning of a delimited identifier (using square brackets
	 * or double-quotes), and returns next free character in text that is not part of the delimited identifier.
	 *
	 * @param sqlStatement String containing SQL text
	 * @param nextFreeChar int position of next free character
	 * @return int next free character position
	 */
	private int verifyDelimitedIdentifier(String sqlStatement, int nextFreeChar) {
		if ( sqlStatement.charAt(nextFreeChar) == '.' ) {
			nextFreeChar++;
		}

		char triggerChar = sqlStatement.charAt(nextFreeChar);
		if ( triggerChar == '[' ) {
			// A '[' is closed by ']'; a double quote closes itself.
			triggerChar = ']';
		}

		int length = sqlStatement.length();
		for ( int i = nextFreeChar + 1; i < length; i++ ) {
			char ch = sqlStatement.charAt(i);
			if ( ch == triggerChar ) {
				i = i + 1;
				if ( i >= length ) {
					return i;
				}
				// A '.' straight after the closing delimiter continues a multi-part name such as
				// [db].[dbo].[t], so the verifier recurses into the next part.
				if ( isMultiPartIdentifier(sqlStatement, i) ) {
					return verifyMultiPartIdentifier(sqlStatement, i + 1);
				}
				return i;
			}
			// Any character outside the allowed set ends the scan and makes the identifier
			// invalid.
			if ( !DELIMITED_IDENTIFIER_CHECKER.matches(ch) ) {
				break;
			}
		}
		return (length * -1);
	}

	/**
	 * Verifies that char at next free character is delimiter indicating multi-part identifier
	 *
	 * @param sqlStatement String containing SQL text
	 * @param nextFreeChar int position of next free character
	 * @return boolean flag to indicate if next free character is period
	 */
	private boolean isMultiPartIdentifier(String sqlStatement, int nextFreeChar) {
		if ( nextFreeChar < sqlStatement.length() ) {
			return sqlStatement.charAt(nextFreeChar) == '.';
		}
		return false;
	}

	/**
	 * Verifies that next string is a multi-group identifier, meaning the text contains identifiers separated by
	 * delimiter.
	 *
	 * @param sqlStatement String containing SQL text
	 * @param nextFreeChar int position of next free character
	 * @return int next free character position, negative if invalid
	 */
	private int verifyMultiPartIdentifier(String sqlStatement, int nextFreeChar) {
		if ( nextFreeChar >= sqlStatement.length() ) {
			return (nextFreeChar * -1);
		}

		if ( isDelimitedIdentifier(sqlStatement, nextFreeChar) ) {
			return verifyDelimitedIdentifier(sqlStatement, nextFreeChar);
		}

		if ( isIdentifier(sqlStatement, nextFreeChar) ) {
			return verifyIdentifier(sqlStatement, nextFreeChar);
		}

		return (nextFreeChar * -1);
	}

	/**
	 * Assumes that character at next free character is the beginning of an identifier, and returns
	 * next free character in text that is not part of the identifier.
	 *
	 * @param sqlStatement String containing SQL text
	 * @param nextFreeChar int position of next free character
	 * @return int next free character position
	 */
	private int verifyIdentifier(String sqlStatement, int nextFreeChar) {
		int length = sqlStatement.length();
		// Scanning starts after the first character, which isIdentifier has already accepted.
		for ( int i = nextFreeChar + 1; i < sqlStatement.length(); i++ ) {
			char ch = sqlStatement.charAt(i);
			if ( REGULAR_IDENTIFIER_CHECKER.matches(ch) ) {
				continue;
			}
			// A period joins the next name part, so a.b.c is consumed as one identifier token.
			if ( isMultiPartIdentifier(sqlStatement, i) ) {
				return verifyMultiPartIdentifier(sqlStatement, i + 1);
			}
			return i;
		}
		return length;
	}

	/**
	 * Assumes that character at next free character is the beginning of a numeric literal, and returns
	 * next free character in text that is not part of the numeric literal.
	 *
	 * @param sqlStatement String containing SQL text
	 * @param nextFreeChar int position of next free character
	 * @return int next free character position
	 */
	private int verifyNumericLiteral(String sqlStatement, int nextFreeChar) {
		int localChar = nextFreeChar;
		char ch = sqlStatement.charAt(localChar);

		// Reads after the sign without a bounds check; isNumericLiteral has already ensured that a
		// character follows.
		if ( ch == '+' || ch == '-' ) {
			ch = sqlStatement.charAt(++localChar);
		}

		NumericStateVerifier.NumericState currentState = NumericStateVerifier.NumericState.FIRST_DIGIT;
		if ( ch == '.' ) {
			currentState = NumericStateVerifier.NumericState.DECIMAL;
			ch = sqlStatement.charAt(++localChar);
		}

		// Error position is the offending character, e.g. "+.x" gives -2.
		if ( !getNumericVerifier().isDigit(ch) ) {
			return (localChar * -1);
		}

		int start = localChar;
		int length = sqlStatement.length();
		// Digit runs are skipped in bulk, and only the characters between runs go through the
		// state machine.
		while ( (localChar = skipDigits(sqlStatement, localChar, length) )< length ) {
			currentState = getNumericVerifier().verifyNumericState(currentState, sqlStatement.charAt(localChar));
			// After an exponent marker the sign and the first exponent digit are consumed at once,
			// so in "1e+5" both 'e' and '+' are handled in one pass.
			if ( currentState == NumericStateVerifier.NumericState.EXPONENT && localChar + 1 < length ) {
				localChar++;
				currentState = getNumericVerifier().verifyNumericState(currentState, sqlStatement.charAt(localChar));
			}
			if ( currentState == NumericStateVerifier.NumericState.EXPONENT_SIGN && localChar + 1 < length ) {
				localChar++;
				currentState = getNumericVerifier().verifyNumericState(currentState, sqlStatement.charAt(localChar));
			}
			if ( currentState.isEnd() ) {
				break;
			}
			localChar++;
			start = localChar;
		}

		// If the loop ended while the state was incomplete, the last character is run through the
		// verifier once more so that a trailing state, e.g. "1e" at the end, is judged.
		if ( !currentState.isComplete() && start < length ) {
			currentState = getNumericVerifier().verifyNumericState(currentState, sqlStatement.charAt(start));
		}

		return currentState.isValid() ? localChar : (localChar * -1);
	}

	/**
	 * Verifies whether the next free character starts a hexadecimal literal
	 *
	 * @param sqlStatement String containing SQL text
	 * @param nextFreeChar int position of next free character
	 * @return boolean flag to indicate if next string is a hexadecimal literal
	 */
	private boolean isHexadecimalLiteral(String sqlStatement, int nextFreeChar) {
		return sqlStatement.startsWith("0x", nextFreeChar);
	}

	/**
	 * Assumes that the next free character starts a hexadecimal literal
	 * @param sqlStatement String containing SQL text
	 * @param nextFreeChar int position of next free character
	 * @return int next free character position
	 */
	private int verifyHexadecimalLiteral(String sqlStatement, int nextFreeChar) {
		// Skips the "0x" prefix; an empty body such as "0x" alone returns the position just after
		// the prefix and is still accepted.
		return verifyLiteralUsingChecker(sqlStatement, nextFreeChar + 2, HEX_CHECKER);
	}

	/**
	 * Skips all characters accepted by the checker and returns the position of the first one that is not.
	 */
	private int verifyLiteralUsingChecker(String sqlStatement, int nextFreeChar, CharChecker checker) {
		while ( nextFreeChar < sqlStatement.length() && checker.matches(sqlStatement.charAt(nextFreeChar)) ) {
			nextFreeChar++;
		}
		return nextFreeChar;
	}

	/**
	 * Verifies whether the next free character starts a money literal
	 *
	 * @param sqlStatement String containing SQL text
	 * @param nextFreeChar int position of next free character
	 * @return boolean flag to indicate if next string is a money literal
	 */
	private boolean isMoneyLiteral(String sqlStatement, int nextFreeChar) {
		char triggerChar = sqlStatement.charAt(nextFreeChar);
		if ( triggerChar == '+' || triggerChar == '-' ) {
			nextFreeChar++;
			if ( nextFreeChar >= sqlStatement.length() ) {
				return false;
			}
			triggerChar = sqlStatement.charAt(nextFreeChar);
		}
		return CURRENCY_SYMBOL_CHECKER.matches(triggerChar);
	}

	/**
	 * Assumes that the next free character starts a money literal
	 * @param sqlStatement String containing SQL text
	 * @param nextFreeChar int position of next free character
	 * @return int next free character position
	 */
	private int verifyMoneyLiteral(String sqlStatement, int nextFreeChar) {
		int localChar = nextFreeChar;
		char ch = sqlStatement.charAt(localChar);
		if ( ch == '+' || ch == '-') {
			localChar++;
		}
		// Steps past the currency symbol, which isMoneyLiteral has already matched.
		localChar++;

		boolean foundDot = false;
		while ( localChar < sqlStatement.length() ) {
			ch = sqlStatement.charAt(localChar);
			if ( ch == '.' ) {
				// A second '.' ends the literal there, without error, so "$1.2.3" yields "$1.2"
				// followed by a new token.
				if ( foundDot ) {
					return localChar;
				}
				foundDot = true;
			} else if ( !DIGIT_CHECKER.matches(ch)) {
				return localChar;
			}
			localChar++;
		}
		return localChar;
	}

	//---- Syntax Verifier Factory

	/**
	 * Internal factory used to create new instances of verifiers
	 */
	public static abstract class Factory extends SyntaxVerifierFactory {

		//----  Constants

		/** Setting to indicate quoted identifier mode for Transact SQL verifier */
		private static final String QUOTED_IDENTIFIER_MODE = "quotedIdentifierMode";

		/** Set of keys for settings specific to Transact SQL verifier */
		private static final HashSet<String> TSQL_SPECIFIC_KEYS = new HashSet<>(
				Arrays.asList(QUOTED_IDENTIFIER_MODE));

		//----  Public Methods

		/**
		 * Verifies that settings for TransactSQLSyntaxVerifiers are valid settings and throws
		 * suitable runtime exception if not.
		 *
		 * @param settings String[] list of settings
		 */
		public static void verifySettings(String[] settings) {
			verifySettings(settings, TSQL_SPECIFIC_KEYS);
		}

		/**
		 * Create new SQLSyntaxVerifier instance configured with settings
		 *
		 * @param configurationSettings String[] settings
		 * @return SQLSyntaxVerifier instance
		 */
		public static SQLSyntaxVerifier create(String[] configurationSettings) {

			verifySettings(configurationSettings, TSQL_SPECIFIC_KEYS);

			// Quoted identifier mode is fixed for the verifier's lifetime and is off unless the
			// setting is on.
			return new TransactSQLSyntaxVerifier(
					isSettingOn(configurationSettings, QUOTED_IDENTIFIER_MODE)
			);
		}
	}
}
