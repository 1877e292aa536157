package valvirel.core.jaf.sql;

import java.util.Arrays;

class DB2SyntaxVerifier extends SQLSyntaxVerifier<DB2Token>
{
	private static final String SINGLE_LINE_COMMENT_IDENTIFIER = "--";
	private static final String MULTILINE_COMMENT_OPEN_IDENTIFIER = "/*";
	private static final String MULTILINE_COMMENT_CLOSE_IDENTIFIER = "*/";
	private static final String HEX_LITERAL_IDENTIFIER = "X\'";
	private static final String UNICODE_LITERAL_IDENTIFIER = "U&\'";
	private static final String GSTRING_N_LITERAL_IDENTIFIER = "N\'";
	private static final String GSTRING_G_LITERAL_IDENTIFIER = "G\'";
	private static final String GSTRING_UNICODE_LITERAL_IDENTIFIER = "GX\'";
	private static final String UCS2_STRING_LITERAL_IDENTIFIER = "UX\'";
	
	private static final PrefixTree PREFIX_TREE = new PrefixTree();
	static
	{
		PREFIX_TREE.addAll(Arrays.asList(new String[] {
				"+", "-", "/", "*", "=", "<", ">", "<>", "<=", ">=", "^=", "^<", "^>", "!=", "!<", "!>", "\u00ac=", "\u00ac<", "\u00ac>",
				";", "(", ")", "{", "}", ",", ".", "!", "\"", "&", "'", "|", "||", "%", "[", "]", "^", "_", "\\"
		}));
	}

	private static final NumericStateVerifier NUMERIC_STATE_VERIFIER = new NumericStateVerifier()
	{
		@Override
		protected NumericStateVerifier.NumericState nextStateForSuffix()
		{
			throw new IllegalStateException("SUFFIX is not a valid state for DB2SyntaxVerifier");
		}

		@Override
		protected boolean isDigit(char character)
		{
			return SQLSyntaxVerifier.DIGIT_CHECKER.matches(character);
		}

		@Override
		protected boolean isSuffix(char character)
		{
			return false;
		}
	};

	@Override
	protected NumericStateVerifier getNumericVerifier()
	{
		return NUMERIC_STATE_VERIFIER;
	}

	@Override
	protected DB2Token identifyNextToken(String sql, int position)
	{
		if (isSingleLineComment(sql, position))
		{
			return DB2Token.SINGLE_LINE_COMMENT;
		}
		if (isMultiLineComment(sql, position))
		{
			return DB2Token.MULTI_LINE_COMMENT;
		}
		if (isNumericLiteral(sql, position))
		{
			return DB2Token.NUMERIC_LITERAL;
		}
		if (isStringLiteral(sql, position))
		{
			return DB2Token.STRING_LITERAL;
		}
		if (isUnicodeLiteral(sql, position))
		{
			return DB2Token.UNICODE_LITERAL;
		}
		if (isHexadecimalLiteral(sql, position))
		{
			return DB2Token.HEX_LITERAL;
		}
		if (isGStringListeral(sql, position))
		{
			return DB2Token.GSTRING_LITERAL;
		}
		if (isUGStringListeral(sql, position))
		{
			return DB2Token.UGSTRING_LITERAL;
		}
		if (isUCS2StringLiteral(sql, position))
		{
			return DB2Token.UCS2STRING_LITERAL;
		}
		if (isQuotedIdentifier(sql, position))
		{
			return DB2Token.QUOTED_IDENTIFIER;
		}
		if (isHostVariable(sql, position))
		{
			return DB2Token.HOST_VARIABLE;
		}
		if (isIdentifier(sql, position))
		{
			return DB2Token.IDENTIFIER;
		}
		int delimiterLength;
		if ((delimiterLength = getDelimiterLength(sql, position)) > 0)
		{
			switch (delimiterLength)
			{
			case 1:
				return DB2Token.LENGTH_ONE_DELIMITER;
			case 2:
				return DB2Token.LENGTH_TWO_DELIMITER;
			default:
				break;
			}
		}

		return DB2Token.UNKNOWN_TOKEN;
	}

	/**
	 * Returns the position after the token, or a negated position if the token is invalid.
	 */
	@Override
	protected int verifyNextToken(DB2Token nextTokentype, String sql, int position)
	{
		switch (nextTokentype)
		{
		case LENGTH_ONE_DELIMITER:
			return position + 1;
		case LENGTH_TWO_DELIMITER:
			return position + 2;
		case SINGLE_LINE_COMMENT:
			return verifySingleLineComment(sql, position);
		case MULTI_LINE_COMMENT:
			return verifyMultiLineComment(sql, position);
		case STRING_LITERAL:
			return verifyStringLiteral(sql, position);
		case UNICODE_LITERAL:
			return verifyUnicodeLiteral(sql, position);
		case NUMERIC_LITERAL:
			return verifyNumericLiteral(sql, position);
		case IDENTIFIER:
			return verifyIdentifier(sql, position);
		case QUOTED_IDENTIFIER:
			return verifyQuotedIdentifier(sql, position);
		case HEX_LITERAL:
			return verifyHexadecimalLiteral(sql, position);
		case GSTRING_LITERAL:
			return verifyGStringlLiteral(sql, position);
		case UGSTRING_LITERAL:
			return verifyUGStringLiteral(sql, position);
		case UCS2STRING_LITERAL:
			return verifyUCS2StringLiteral(sql, position);
		case HOST_VARIABLE:
			return verifyHostVariable(sql, position);
		default:
			return position * -1;
		}
	}

	@Override
	protected boolean isComment(DB2Token nextTokentype, String sql, int position)
	{
		if (nextTokentype == DB2Token.SINGLE_LINE_COMMENT)
		{
			return isSingleLineComment(sql, position);
		}
		if (nextTokentype == DB2Token.MULTI_LINE_COMMENT)
		{
			return isMultiLineComment(sql, position);
		}
		return false;
	}

	private boolean isSingleLineComment(String sql, int position)
	{
		return sql.startsWith(SINGLE_LINE_COMMENT_IDENTIFIER, position);
	}

	private boolean isMultiLineComment(String sql, int position)
	{
		return sql.startsWith(MULTILINE_COMMENT_OPEN_IDENTIFIER, position);
	}

	private boolean isNumericLiteral(String sql, int position)
	{
		char character = sql.charAt(position);
		final int length = sql.length();
		if (character == '-' || character == '+')
		{
			if (isSingleLineComment(sql, position))
			{
				return false;
			}
			if (position + 1 < length)
			{
				character = sql.charAt(++position);
			}
			else
			{
				return false;
			}
		}
		if (character == '.')
		{
			if (position + 1 < length)
			{
				character = sql.charAt(++position);
			}
			else
			{
				return false;
			}
		}
		
		return DIGIT_CHECKER.matches(character);
	}

	private boolean isStringLiteral(String sql, int position)
	{
		return sql.charAt(position) == '\'';
	}

	private boolean isHexadecimalLiteral(String sql, int position)
	{
		return isPrefixedLiteral(sql, position, HEX_LITERAL_IDENTIFIER);
	}

	private boolean isUnicodeLiteral(String sql, int position)
	{
		return isPrefixedLiteral(sql, position, UNICODE_LITERAL_IDENTIFIER);
	}

	private boolean isGStringListeral(String sql, int position)
	{
		return isPrefixedLiteral(sql, position, GSTRING_G_LITERAL_IDENTIFIER) || isPrefixedLiteral(sql, position, GSTRING_N_LITERAL_IDENTIFIER);
	}

	private boolean isUGStringListeral(String sql, int position)
	{
		return isPrefixedLiteral(sql, position, GSTRING_UNICODE_LITERAL_IDENTIFIER);
	}

	private boolean isUCS2StringLiteral(String sql, int position)
	{
		return isPrefixedLiteral(sql, position, UCS2_STRING_LITERAL_IDENTIFIER);
	}

	private boolean isPrefixedLiteral(String sql, int position, String prefix)
	{
		if (position + prefix.length() - 1 < sql.length())
		{
			return sql.startsWith(prefix, position);
		}
		return false;
	}

	private boolean isQuotedIdentifier(String sql, int position)
	{
		return sql.charAt(position) == '"';
	}

	private boolean isHostVariable(String sql, int position)
	{
		if (position + 1 < sql.length())
		{
			return sql.startsWith(":", position);
		}
		return false;
	}
	
	private boolean isIdentifier(String sql, int position)
	{
		final char character = sql.charAt(position);
		return LETTER_OR_DIGIT_CHECKER.matches(character);
	}
	
	private int getDelimiterLength(String sql, int position)
	{
		return PREFIX_TREE.getLongestPrefixLength(sql, position);
	}

	private int verifySingleLineComment(String sql, int position)
	{
		int i = position + 1;
		final int length = sql.length();
		while (i < length)
		{
			final char character = sql.charAt(i);
			if (character == '\n')
			{
				return i + 1;
			}
			else if (character == '\r')
			{
				if (++i < length && sql.charAt(i) == '\n')
				{
					return i + 1;
				}
				else
				{
					return i;
				}
			}
			
			i++;
		}
		return length;
	}

	private int verifyMultiLineComment(String sql, int position)
	{
		final int commentCloser = sql.indexOf(MULTILINE_COMMENT_CLOSE_IDENTIFIER, position + 2);
		return commentCloser >= 0 ? commentCloser + 2 : commentCloser;
	}

	private int verifyStringLiteral(String sql, int position)
	{
		final int length = sql.length();
		position++;
		return verifyString(sql, position, length);
	}

	private int verifyUnicodeLiteral(String sql, int position)
	{
		return verifyPrefixedStringLiteral(sql, position, UNICODE_LITERAL_IDENTIFIER);
	}

	private int verifyHexadecimalLiteral(String sql, int position)
	{
		return verifyPrefixedStringLiteral(sql, position, HEX_LITERAL_IDENTIFIER);
	}

	private int verifyUGStringLiteral(String sql, int position)
	{
		return verifyPrefixedStringLiteral(sql, position, GSTRING_UNICODE_LITERAL_IDENTIFIER);
	}

	private int verifyGStringlLiteral(String sql, int position)
	{
		return verifyPrefixedStringLiteral(sql, position, GSTRING_G_LITERAL_IDENTIFIER);
	}

	private int verifyUCS2StringLiteral(String sql, int position)
	{
		return verifyPrefixedStringLiteral(sql, position, UCS2_STRING_LITERAL_IDENTIFIER);
	}

	private int verifyPrefixedStringLiteral(String sql, int position, String prefix)
	{
		final int length = sql.length();
		return verifyString(sql, position + prefix.length(), length);
	}

	/**
	 * Scans for the closing quote; a doubled quote is an escaped quote.
	 */
	private int verifyString(String sql, int position, int end)
	{
		while (position < end)
		{
			if (sql.charAt(position) == '\'')
			{
				if (++position < end)
				{
					if (sql.charAt(position) != '\'')
					{
						return position;
					}
				}
				else
				{
					return position;
				}
			}
			position++;
		}

		return end * -1;
	}

	private int verifyHostVariable(String sql, int position)
	{
		final int length = sql.length();
		position++;
		while (position < length)
		{
			final char character = sql.charAt(position);
			if (character == '$' || character == '_' || LETTER_OR_DIGIT_CHECKER.matches(character))
			{
			} 
			else
			{
				return position;
			}
			position++;
		}

		return position;
	}

	private int verifyQuotedIdentifier(String sql, int position)
	{
		final char start = sql.charAt(position);
		final int length = sql.length();
		position++;
		while (position < length)
		{
			final char character = sql.charAt(position);
			if (character == '\u0000' || character > '\uffff')
			{
				return length * -1;
			}
			if (character == '"' && start == '"')
			{
				if (++position >= length)
				{
					return position;
				}
				if (isMultiPartIdentifier(sql, position))
				{
					return verifyMultiPartIdentifier(sql, position + 1);
				}

				return position;
			}
			position++;
		}
		return length * -1;
	}

	private int verifyIdentifier(String sql, int position)
	{
		final int length = sql.length();
		position++;
		while (position < length)
		{
			final char character = sql.charAt(position);
			final boolean isValidType = (character == '$' || character == '_' || LETTER_OR_DIGIT_CHECKER.matches(character));
			if (!isValidType && ((character < '\u0080') || (character > '\uffff')))
			{
				if (isMultiPartIdentifier(sql, position))
				{
					return verifyMultiPartIdentifier(sql, position + 1);
				}

				return position;
			}
			position++;
		}

		return length;
	}

	private boolean isMultiPartIdentifier(String sql, int position)
	{
		if (position < sql.length())
		{
			return sql.charAt(position) == '.';
		}

		return false;
	}

	private int verifyMultiPartIdentifier(String sql, int position)
	{
		if (isQuotedIdentifier(sql, position))
		{
			return verifyQuotedIdentifier(sql, position);
		}
		else if (isIdentifier(sql, position))
		{
			return verifyIdentifier(sql, position);
		}
		return position * -1;
	}

	private int verifyNumericLiteral(String sql, int position)
	{
		char character = sql.charAt(position);
		if (character == '+' || character == '-')
		{
		    character = sql.charAt(++position);
		}

		NumericStateVerifier.NumericState state = NumericStateVerifier.NumericState.FIRST_DIGIT;
		if (character == '.')
		{
			state = NumericStateVerifier.NumericState.DECIMAL;
			character = sql.charAt(++position);
		}

		if (getNumericVerifier().isDigit(character))
		{
			final int length = sql.length();
			int i;
			while ((i = skipDigits(sql, position, length)) < length)
			{
				state = getNumericVerifier().verifyNumericState(state, sql.charAt(i));
				if (state == NumericStateVerifier.NumericState.EXPONENT && i + 1 < length)
				{
					i++;
					state = getNumericVerifier().verifyNumericState(state, sql.charAt(i));
				}
				if (state == NumericStateVerifier.NumericState.EXPONENT_SIGN && i + 1 < length)
				{
					i++;
					state = getNumericVerifier().verifyNumericState(state, sql.charAt(i));
				}
				if (state.isEnd())
				{
				    break;
				}

				position = i + 1;
			}
			
			if (!state.isComplete() && position < length)
			{
				state = getNumericVerifier().verifyNumericState(state, sql.charAt(position));
			}
			
			return state.isValid() ? i : i * -1;
		}
		else
		{
			return position * -1;
		}
	}

	@Override
	protected DB2Token getUnknownToken()
	{
		return DB2Token.UNKNOWN_TOKEN;
	}
	
	@Override
	protected DB2Token getLengthOneDelimiterToken()
	{
		return DB2Token.LENGTH_ONE_DELIMITER;
	}

	@Override
	public DatabaseVendor getDatabaseVendor()
	{
		return DatabaseVendor.DB2;
	}
}
