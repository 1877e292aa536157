package valvirel.core.jaf.sql;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Tokenizer for Sybase SQL; the quotedIdentifierMode flag decides whether a double quote opens a
 * string literal or a delimited identifier.
 */
class SybaseSyntaxVerifier extends SQLSyntaxVerifier<SybaseSQLToken> {
	
    private final boolean quotedIdentifierMode;

    SybaseSyntaxVerifier(boolean quotedIdentifierMode) {
        this.quotedIdentifierMode = quotedIdentifierMode;
    }
	
	@Override
	protected boolean isComment(SybaseSQLToken token, String sqlString, int startIdx) {
		if (token == SybaseSQLToken.SINGLE_LINE_COMMENT) {
			return isSingleLineComment(sqlString, startIdx);
		} else if  (token == SybaseSQLToken.MULTI_LINE_COMMENT) {
			return isMultiLineComment(sqlString, startIdx);
		} else {
			return false;
		}
	}
	
	/* Sybase has only length-1 and length-2 delimiters */
	private static final PrefixTree PREFIX_TREE
        = new PrefixTree(Arrays.asList("+", "-", "*", "/", "%", "&",
                "|", "^", "~", "=", ">", "<", ">=", "<=", "<>", "!<", "!=", "!>",
                "*=", "=*", "||", "(", ")", ";", ",", ":"));
	
	private int getDelimiterLength(String str, int startIdx) {
		return PREFIX_TREE.getLongestPrefixLength(str, startIdx);
	}
	
	@Override
	protected SybaseSQLToken identifyNextToken(String sqlString, int startIdx) {
		// This is the sequence of interpretation, in
		// decreasing priority:
		if (isSingleLineComment(sqlString, startIdx)) {
			return SybaseSQLToken.SINGLE_LINE_COMMENT;
		} else if (isMultiLineComment(sqlString, startIdx)) {
			return SybaseSQLToken.MULTI_LINE_COMMENT;
		} else if (isHexadecimalLiteral(sqlString, startIdx)) {
			return SybaseSQLToken.HEX_LITERAL;
		} else if (isNumericLiteral(sqlString, startIdx)) {
			return SybaseSQLToken.NUMERIC_LITERAL;
		} else if (isStringLiteral(sqlString, startIdx)) {
			return SybaseSQLToken.STRING_LITERAL;
		} else if (isDelimitedIdentifier(sqlString, startIdx)) {
			return SybaseSQLToken.DELIMITED_IDENTIFIER;
		} else if (isIdentifier(sqlString, startIdx)) {
			return SybaseSQLToken.IDENTIFIER;
		} else if (isMoneyLiteral(sqlString, startIdx)) {
			return SybaseSQLToken.MONEY;
		} else if (getDelimiterLength(sqlString, startIdx) > 0) {
            // this is the final check because we want identifiers to take priority over this one.
            switch (getDelimiterLength(sqlString, startIdx)) {
                case 1:
                    return SybaseSQLToken.LENGTH_ONE_DELIMITER;
                case 2:
                    return SybaseSQLToken.LENGTH_TWO_DELIMITER;
            }
        }
		
		return SybaseSQLToken.UNKNOWN_TOKEN;
	}
	
    @Override
	protected SybaseSQLToken getUnknownToken() {
		return SybaseSQLToken.UNKNOWN_TOKEN;
	}

	@Override
	protected SybaseSQLToken getLengthOneDelimiterToken() {
		return SybaseSQLToken.LENGTH_ONE_DELIMITER;
	}
	
	/**
	 * Verifies the next token from the input based on the
	 * provided token type.
	 * 
	 * @return The ending index (exclusive) of the next token, if valid, or
	 * the starting index times -1 if not valid */
	@Override
	protected int verifyNextToken(SybaseSQLToken token, String sqlString, int startIdx) {
		switch(token) {
		case LENGTH_ONE_DELIMITER:
			return (startIdx + 1);
		case LENGTH_TWO_DELIMITER:
			return (startIdx + 2);
		case SINGLE_LINE_COMMENT:
			return verifySingleLineComment(sqlString, startIdx);
		case MULTI_LINE_COMMENT:
			return verifyMultiLineComment(sqlString, startIdx);
		case STRING_LITERAL:
			return verifyStringLiteral(sqlString, startIdx);
		case NUMERIC_LITERAL:
			return verifyNumericLiteral(sqlString, startIdx);
		case IDENTIFIER:
			return verifyIdentifier(sqlString, startIdx);
		case DELIMITED_IDENTIFIER:
			return verifyDelimitedIdentifier(sqlString, startIdx);
		case HEX_LITERAL:
			return verifyHexadecimalLiteral(sqlString, startIdx);
		case MONEY:
			return verifyMoneyLiteral(sqlString, startIdx);
		default:
			return (startIdx * -1);
		}
	}
	
	/* Currency symbols that may start a money literal */
	private static final SQLSyntaxVerifier.CharChecker CURRENCY_SYMBOL_CHECKER
        = new SQLSyntaxVerifier.CharChecker() {
                
            private HashSet<Character> ALLOWED_CHARS
                = new HashSet<Character>(Arrays.asList(new Character[]{
                    '$', '\u00A2', '\u00A3', '\u00A4', '\u00A5',
                    '\u09F2', '\u09F3', '\u0E3F', '\u17DB', '\u20A0', '\u20A1',
                    '\u20A2', '\u20A3', '\u20A4', '\u20A5', '\u20A6',
                    '\u20A7', '\u20A8', '\u20A9', '\u20AA', '\u20AB',
                    '\u20AC', '\u20AD', '\u20AE', '\u20AF', '\u20B0',
                    '\u20B1', '\uFDFC', '\uFE69', '\uFF04', '\uFFE0',
                    '\uFFE1', '\uFFE5', '\uFFE6'}));
            
            @Override
            public boolean matches(char c) {
                return ALLOWED_CHARS.contains(c);
            }
		};

	/**
	 * Accepts an optional leading sign, so "-$5" is a money literal; a lone "-" followed by a
	 * currency symbol is only reached because numeric and string checks fail first.
	 */
	private boolean isMoneyLiteral(String sqlString, int startIdx) {
		char firstChar = sqlString.charAt(startIdx);
		
		if (firstChar == '-' || firstChar == '+') {
			startIdx++;
			if (startIdx >= sqlString.length()) { return false; }
			
			firstChar = sqlString.charAt(startIdx);
		}
		
		return CURRENCY_SYMBOL_CHECKER.matches(firstChar);
	}
	
	/**
	 * Verifies a Sybase money literal that starts at the provided startIdx.
	 * 
	 * @return The output of this function will either be the index of
	 * the character immediately following the literal, or
	 * the negative index of the first invalid character */
	private int verifyMoneyLiteral(String sqlString, int startIdx) {
		char firstChar = sqlString.charAt(startIdx);
		
		if (firstChar == '-' || firstChar == '+') {
			startIdx++;
		}
		
		// the currency symbol
		startIdx++;
		if (startIdx >= sqlString.length()) { return startIdx; }
		
		char nextChar = sqlString.charAt(startIdx);
		
		// check for positive or negative again
		if (nextChar == '+' || nextChar == '-') {
			if (++startIdx >= sqlString.length()
					|| !DIGIT_CHECKER.matches(sqlString.charAt(startIdx))
							&& sqlString.charAt(startIdx) != '.') {
				return startIdx * -1;
			}
		}
		
		boolean decimalSymbolFound = false;
		for (int i = startIdx; i < sqlString.length(); i++) {
			char c = sqlString.charAt(i);
			if (c == '.') {
				// A second '.' ends the literal rather than failing it, so "$1.2.3" yields "$1.2"
				// as one token.
				if (decimalSymbolFound) {return i;}		// if more than one value, we return
				decimalSymbolFound = true;
			} else if (!DIGIT_CHECKER.matches(c)) {
				return i;		// if we find any other non-digit character, return
			}
		}
		
		return sqlString.length();
		
	}
	
	@Override
	protected NumericStateVerifier getNumericVerifier() {
		return NUMERIC_STATE_VERIFIER;
	}
	
	/**
	 * Sybase numerics have no type suffix, so isSuffix always returns false and the SUFFIX state
	 * can never be reached.
	 */
	private static final NumericStateVerifier NUMERIC_STATE_VERIFIER = new NumericStateVerifier() {
		@Override
		protected NumericStateVerifier.NumericState nextStateForSuffix() {
			throw new IllegalStateException("SUFFIX is not a valid state");
		}
		
		@Override
		protected boolean isDigit(char c) {
			return DIGIT_CHECKER.matches(c);
		}
		
		@Override
		protected boolean isSuffix(char c) {
			return false;
		}
	};
	
	/**
	 * In Sybase, numeric literals can start with an optional +/- symbol
	 * and an optional decimal point */
	private boolean isNumericLiteral(String sqlString, int startIdx) {
		char firstChar = sqlString.charAt(startIdx);
		
		if (firstChar == '-' || firstChar == '+') {
			startIdx++;
			if (startIdx >= sqlString.length()) { return false; }
			
			firstChar = sqlString.charAt(startIdx);
		}
		
		if (firstChar == '.') {
			startIdx++;
			if (startIdx >= sqlString.length()) { return false; }
			
			firstChar = sqlString.charAt(startIdx);
		}
		
		return DIGIT_CHECKER.matches(firstChar);
	}
	
	/**
	 * Verifies a numeric literal value that starts at the provided startIdx.
	 * 
	 * @return The output of this function will either be the index of
	 * the character immediately following the literal, or
	 * the negative index of the first invalid character */
	private int verifyNumericLiteral(String sqlString, int startIdx) {
		char firstChar = sqlString.charAt(startIdx);
		
		NumericStateVerifier.NumericState curState;
		
		// advance past the +/- sign if it's there
		if (firstChar == '+' || firstChar == '-') {
			startIdx++;
			firstChar = sqlString.charAt(startIdx);
		}
		
		// advance past the . if it's there
		if (firstChar == '.') {
			curState = NumericStateVerifier.NumericState.DECIMAL;
			startIdx++;
			sqlString.charAt(startIdx);
		} else {
			curState = NumericStateVerifier.NumericState.FIRST_DIGIT;
		}
		
		int i = startIdx;
		int maxLookahead = sqlString.length();
		
		// skipDigits moves past a run of digits; each non-digit is fed to the state verifier. An
		// exponent marker may consume up to two more characters here, for "e" and its sign, in one
		// pass.
		while ((i = skipDigits(sqlString, i, maxLookahead)) < maxLookahead) {
			
			curState = getNumericVerifier().verifyNumericState(curState, sqlString.charAt(i));
			
			if (curState == NumericStateVerifier.NumericState.EXPONENT && i + 1 < maxLookahead) {
				curState = getNumericVerifier().verifyNumericState(curState, sqlString.charAt(++i));
			}
			
			if (curState == NumericStateVerifier.NumericState.EXPONENT_SIGN && i + 1 < maxLookahead) {
				curState = getNumericVerifier().verifyNumericState(curState, sqlString.charAt(++i));
			}
			
			if (curState.isEnd()) {
				break;
			}
			
			i++;
		}
		
		// The end index is returned negated if the final state is not valid, as with a dangling
		// exponent like "1e".
		return curState.isValid() ? i : (i * -1);
	}
	
	private boolean isHexadecimalLiteral(String sqlString, int startIdx) {		
		return sqlString.startsWith("0x", startIdx);
	}
	
	/**
	 * Verifies a hexadecimal literal that begins its raw prefix
	 * at the provided startIdx.
	 * 
	 * This method will be called only after {@link #isHexadecimalLiteral(String, int)} returns true;
	 * that method only checks for the raw string prefix--the begins-with check.
	 * 
	 * @return The index of the character immediately following the literal */
	private int verifyHexadecimalLiteral(String sqlString, int startIdx) {
		// Only the "0x" prefix is checked, so "0x" with no hex digits is accepted as a
		// two-character literal.
		for (int i = startIdx + "0x".length(); i < sqlString.length(); i++) {
			char curChar = sqlString.charAt(i);
			
			if (!HEX_CHECKER.matches(curChar)) {
				return i;
			}
		}
		
		return sqlString.length();
	}
	
	/* In Sybase, string literals are quoted with ',
	 * or with " when quotedIdentifierMode is off. */
	private boolean isStringLiteral(String sqlString, int startIdx) {
		// if we find a "U&", then we advance our start index by two and continue
		if (sqlString.startsWith("U&", startIdx) || sqlString.startsWith("u&", startIdx)) {
			startIdx += 2;
			if (startIdx >= sqlString.length()) { return false; }
		}
		
		char firstChar = sqlString.charAt(startIdx);
		return (firstChar == '\'') || (firstChar == '"' && !this.quotedIdentifierMode);
	}
	
	/**
	 * Assumes that the provided startIdx points at the opening quote
	 * character, or at a "U&" prefix before it.
	 * 
	 * @return If the provided string index is a valid string literal,
	 * the index immediately after the closing quote character,
	 * else the negative length of the String */
	private int verifyStringLiteral(String sqlString, int startIdx) {
		// advance our start index by two and continue if our leading character set is "U&"
		if (sqlString.startsWith("U&", startIdx) || sqlString.startsWith("u&", startIdx)) {
			startIdx += 2;
		}
		
		char quoteChar = sqlString.charAt(startIdx++);
		
		// Doubled quotes are escapes: 'it''s' ends after the final quote, not at the second one.
		for (int maxLookAhead = sqlString.length(); startIdx < maxLookAhead; startIdx++) {
			// a quote character immediately followed by another
			// quote character is an escaped quote; otherwise
			// it ends the literal
			if (sqlString.charAt(startIdx) == quoteChar) {
				// next char
				startIdx++;
				
				// ending quote
				if (startIdx >= maxLookAhead || sqlString.charAt(startIdx) != quoteChar) {
					return startIdx;
				}
			}
		}
		
		// An unterminated literal fails with the negated string length.
		return sqlString.length() * -1;
	}
	
	private boolean isSingleLineComment(String sqlString, int startIdx) {
		return sqlString.startsWith("--", startIdx);
	}
	
	/**
	 * Assumes the startIndex is the index pointing to the first dash character
	 * of a "--" comment delimiter.
	 * 
	 * @return The index immediately after the end of line that ends the comment,
	 * or the length of the String if there is none */
	private int verifySingleLineComment(String sqlString, int startIdx) {
		int maxLookahead = sqlString.length();
		
		// Starts after the "--". A lone '\r' ends the comment and is excluded from it, whereas
		// "\r\n" and '\n' are included.
		for (int i = startIdx + 2; i < maxLookahead; i++) {
			switch(sqlString.charAt(i)) {
			case '\r':
				// the '\r\n' case
				if (++i < maxLookahead && sqlString.charAt(i) == '\n') {
					// the end of the comment is the next character
					return i + 1;
				}
				return i;
			case '\n':
				// the end of the comment is the next character
				return i + 1;
			default:
				break;
			}
		}
		
		return sqlString.length();
	}
	
	private boolean isMultiLineComment(String sqlString, int startIdx) {
		return sqlString.startsWith("/*", startIdx);
	}
	
    /**
     * Assumes the startIndex is the index pointing to the starting delimiter
     * for a multiline comment.
     * 
     * @return If the String is valid from the provided startIndex to some subsequent end tag,
     * the index immediately after that end tag, else the negative of the length of the String */
    private int verifyMultiLineComment(String sqlString, int startIdx) {
        int index = sqlString.indexOf("*/", startIdx + 2);
        
        return (index < 0) ? sqlString.length() * -1 : index + 2;
	}
	
	/**
	 * Characters that may start a regular identifier.
	 */
	private static final CharChecker REGULAR_IDENTIFIER_LEADING_CHARACTER_CHECKER = new CharChecker() {
		
		@Override
		public boolean matches(char c) {
			// '@' and '#' allow variable names and temporary table names to lex as one identifier.
			return (c == '@')
					|| (c == '_')
					|| (c == '#')
					|| LETTER_CHECKER.matches(c);
		}
	};
	
	private static final CharChecker REGULAR_IDENTIFIER_CHECKER = new CharChecker() {
		
		@Override
		public boolean matches(char c) {
			return LETTER_OR_DIGIT_CHECKER.matches(c)
					|| REGULAR_IDENTIFIER_LEADING_CHARACTER_CHECKER.matches(c)
					|| CURRENCY_SYMBOL_CHECKER.matches(c);
		}
	};
	
	private boolean isIdentifier(String sqlString, int startIdx) {
		return REGULAR_IDENTIFIER_LEADING_CHARACTER_CHECKER.matches(sqlString.charAt(startIdx));
	}
	
	/**
	 * Verifies an identifier that begins at the provided startIdx.<p>
	 * 
	 * Assumes that isIdentifier(...) was true at startIdx. */
	private int verifyIdentifier(String sqlString, int startIdx) {
		int maxLookahead = sqlString.length();
		
		for (int i = startIdx + 1; i < maxLookahead; i++) {
			char curChar = sqlString.charAt(i);
			if (!REGULAR_IDENTIFIER_CHECKER.matches(curChar)) {
				// A '.' continues a multi-part name such as db.owner.table; a trailing '.' at end
				// of input fails.
				if (curChar == '.') {
					if (++i >= maxLookahead) {
						return i * -1;
					}
					return verifyMultiPartIdentifier(sqlString, i, 1);
				} else {
					return i;
				}
			}
		}
		
		return sqlString.length();
	}
	
	/**
	 * Verifies the remaining part of a multi-part identifier, starting after a '.'.<p>
	 * 
	 * @param dotCount The current number of '.' instances seen so far. */
	private int verifyMultiPartIdentifier(String sqlString, int startIdx, int dotCount) {
		if (isDelimitedIdentifier(sqlString, startIdx)) {
			return verifyDelimitedIdentifier(sqlString, startIdx);
		} else if (isIdentifier(sqlString, startIdx)) {
			return verifyIdentifier(sqlString, startIdx);
		} else if (sqlString.charAt(startIdx) == '*') {
			return startIdx + 1;
		} else if (sqlString.charAt(startIdx) == '.') {
			if (++startIdx < sqlString.length()) {
				if (++dotCount <= 2) {
					return verifyMultiPartIdentifier(sqlString, startIdx, dotCount);
				}
			}
		}
		
		return startIdx * -1;
	}
	
	/**
	 * In Sybase, delimited identifiers begin and end
	 * with [ and ], or " if quotedIdentifierMode is set to true. */
	private boolean isDelimitedIdentifier(String sqlString, int startIdx) {
		char firstChar = sqlString.charAt(startIdx);
		return (firstChar == '"' && this.quotedIdentifierMode)
				|| firstChar == '[';
	}
	
	/**
	 * Assumes the startIndex is the index pointing to the first delimiter
	 * character in the delimiter pair, [ or "
	 * 
	 * @return If the String is valid from the provided startindex,
	 * then return the index immediately after the end quote, else
	 * return the negative string length */
	private int verifyDelimitedIdentifier(String sqlString, int startIdx) {
		char firstChar = sqlString.charAt(startIdx);
		char endChar = firstChar == '[' ? ']' : firstChar;
		int maxLookahead = sqlString.length();
		
		// Inside double quotes a doubled quote is an escape and scanning continues; ']' has no
		// such escape, so "[a]]" ends at the first ']'.
		for (int i = startIdx + 1; i < maxLookahead; i++) {
			if (sqlString.charAt(i) != endChar) {
				continue;
			} else if (++i >= maxLookahead) {
				return i;
			}
			
			char curChar = sqlString.charAt(i);
			
			if (curChar == '.') {
				if (++i >= maxLookahead) {
					return i * -1;
				}
				return verifyMultiPartIdentifier(sqlString, i, 1);
			} else if (endChar == '"' && curChar == endChar) {
				continue;
			} else {
				return i;
			}
		}
		
		return sqlString.length() * -1;
	}
	
	/**
	 * Only the "quotedIdentifierMode" setting is accepted; create verifies the names before
	 * reading that flag.
	 */
	static abstract class Factory extends SQLSyntaxVerifier.SyntaxVerifierFactory {
		
		private static final String QUOTED_IDENTIFIER_MODE = "quotedIdentifierMode";
		private static final HashSet<String> KEYS = new HashSet<>(Arrays.asList(QUOTED_IDENTIFIER_MODE));
		
		static void verifySettings(String[] names) {
			verifySettings(names, KEYS);
		}
		
		static SybaseSyntaxVerifier create(String[] names) {
			Factory.verifySettings(names, KEYS);
			return new SybaseSyntaxVerifier(Factory.isSettingOn(names, QUOTED_IDENTIFIER_MODE));
		}
	}

	@Override
	public DatabaseVendor getDatabaseVendor() {
		return DatabaseVendor.SYBASE;
	}
	
}
