package valvirel.core.jaf.sql;

/**
 * Common API for SQL tokens for each database vendor.
 */
interface Token {
	
	/**
	 * @return Whether this type of token is always an unquoted token.
	 */
	public boolean isUnquotedTokenType();
	
	/**
	 * @return Whether this type of token is an unknown token.
	 */
	public boolean isUnknownToken();
	
	/**
	 * @return Whether this type of token is a comment of some sort.
	 */
	public boolean isComment();
	
}
