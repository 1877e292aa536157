package valvirel.core.jaf.sql;

import drlvm.unsafe.Inaccessible;

/**
 * This is the enum of tokens for the Sybase SQL syntax.
 */
@Inaccessible
enum SybaseSQLToken implements Token
{
    /**
     * Marks a single-line comment (e.g. "--").
     */
    SINGLE_LINE_COMMENT,

    /**
     * Marks a multi-line comment (e.g. "/" "*" "*" "/").
     */
    MULTI_LINE_COMMENT,

    /**
     * Marks a string literal (e.g. "'12'" or "n'12'").
     */
    STRING_LITERAL,

    /**
     * Marks a hex literal.
     */
    HEX_LITERAL,
    
    /**
     * Marks a numeric literal (e.g. "12.0", "12", "12e22")
     */
    NUMERIC_LITERAL,
    
    /**
     * Marks a number prefixed by a money character of some kind (e.g. "$12").
     */
    MONEY,

    /**
     * Marks a common SQL identifier (e.g. "users").
     */
    IDENTIFIER,

    /**
     * Marks an identifier with quotation characters around it.
     */
    DELIMITED_IDENTIFIER,
    
    /**
     * Marks a delimiter one character long (e.g. '?').
     */
    LENGTH_ONE_DELIMITER,

    /**
     * Marks a delimiter two characters long.
     */
    LENGTH_TWO_DELIMITER,
    
    /**
     * Denotes that the lexer couldn't identify this token as anything in particular.  This type
     * is only used to signal that an error condition has occurred.
     */
    UNKNOWN_TOKEN;
    

    /**
     * {@inheritDoc}
     */
    public boolean isComment()
    {
        // These two values count as comments for underflow checks and are skipped over by the
        // overflow tracking.
        return ((this == SINGLE_LINE_COMMENT) ||
            (this == MULTI_LINE_COMMENT));
    }


    /**
     * {@inheritDoc}
     */
    public boolean isUnknownToken()
    {
        return this == UNKNOWN_TOKEN;
    }


    /**
     * {@inheritDoc}
     */
    public boolean isUnquotedTokenType()
    {
        // Values here can be extended by adjacent tainted characters, for example "12" followed by
        // "34" lexes as one literal "1234", so merely touching the taint range counts as inside
        // it.
        return (this == IDENTIFIER) ||
            (this == NUMERIC_LITERAL) ||
            (this == HEX_LITERAL) ||
            (this == MONEY);
    }
}
