/*
 * Token kinds for a SQL Server dialect, classified like DB2Token, but with special identifiers and
 * money values and without host variables or prefixed Unicode and graphic-string literals.
 */
package valvirel.core.jaf.sql;

import drlvm.unsafe.Inaccessible;

@Inaccessible
enum MSSQLToken implements Token
{
	LENGTH_ONE_DELIMITER,
	LENGTH_TWO_DELIMITER,
	
	SINGLE_LINE_COMMENT,
	MULTI_LINE_COMMENT,
	
	STRING_LITERAL,
	NUMERIC_LITERAL,
	HEX_LITERAL,
	
	IDENTIFIER,
	SPECIAL_IDENTIFIER,
	
	MONEY,
	
	UNKNOWN_TOKEN;

	@Override
	public boolean isComment()
	{
		return this == SINGLE_LINE_COMMENT || this == MULTI_LINE_COMMENT;
	}
	
	@Override
	public boolean isUnknownToken()
	{
		return this == MSSQLToken.UNKNOWN_TOKEN;
	}
	
	@Override
	public boolean isUnquotedTokenType()
	{
		return this == NUMERIC_LITERAL || this == IDENTIFIER;
	}
}
