/*
 * Token kinds that DB2SyntaxVerifier.identifyNextToken picks and verifyNextToken dispatches on to
 * measure each token; the Token methods below let shared code skip comments, stop on unknown input
 * and spot unquoted tokens.
 */
package valvirel.core.jaf.sql;

import drlvm.unsafe.Inaccessible;

@Inaccessible
enum DB2Token implements Token
{
	/**
	 * The delimiter kinds carry their width, so verifyNextToken advances one or two characters
	 * without rescanning.
	 */
	LENGTH_ONE_DELIMITER,
	LENGTH_TWO_DELIMITER,
	
	SINGLE_LINE_COMMENT,
	MULTI_LINE_COMMENT,
	
	STRING_LITERAL,
	HEX_LITERAL,
	UNICODE_LITERAL,
	
	GSTRING_LITERAL,
	UGSTRING_LITERAL,
	UCS2STRING_LITERAL,
	
	NUMERIC_LITERAL,
	
	IDENTIFIER,
	QUOTED_IDENTIFIER,
	
	HOST_VARIABLE,
	
	UNKNOWN_TOKEN;
	
	@Override
	public boolean isComment()
	{
		return this == SINGLE_LINE_COMMENT || this == MULTI_LINE_COMMENT;
	}
	
	@Override
	public boolean isUnknownToken()
	{
		return this == DB2Token.UNKNOWN_TOKEN;
	}
	
	@Override
	public boolean isUnquotedTokenType()
	{
		// Only numeric literals and bare identifiers count as unquoted, since quoted identifiers
		// and every string-style literal have a closing quote.
		return this == NUMERIC_LITERAL || this == IDENTIFIER;
	}
}
