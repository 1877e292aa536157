/*
 * Token kinds for PostgreSQL text. Unlike the Oracle set, it splits string literals into
 * single-quoted, dollar-quoted, hex, unicode, bit-string and escaped forms.
 */
package valvirel.core.jaf.sql;

enum PostgresSQLToken implements Token {

    /**
     * Counterpart of Oracle's SIMPLE_DELIMITER, which the Oracle verifier returns from
     * getLengthOneDelimiterToken.
     */
    LENGTH_ONE_DELIMITER,
    COMPOUND_DELIMITER,
    SINGLE_LINE_COMMENT,
    MULTI_LINE_COMMENT,
    SINGLE_QUOTED_STRING_LITERAL,
    DOLLAR_QUOTED_STRING_LITERAL,
    HEX_LITERAL,
    UNICODE_LITERAL,
    BITSTRING_LITERAL,
    ESCAPED_STRING_LITERAL,
    NUMERIC_LITERAL,
    IDENTIFIER,
    QUOTED_IDENTIFIER,
    UNKNOWN_TOKEN;

    public boolean isComment() {
        return (this == SINGLE_LINE_COMMENT || this == MULTI_LINE_COMMENT);
    }

    public boolean isUnknownToken() {
        return (this == UNKNOWN_TOKEN);
    }

    public boolean isUnquotedTokenType() {
        return (this == NUMERIC_LITERAL || this == IDENTIFIER);
    }
}
