/*
 * Lists the token kinds the MySQL verifier can assign. It also answers three questions about a
 * kind: whether it is either comment form, whether it is the unknown marker, and whether it is one
 * of the two unquoted kinds, numeric literal and plain identifier.
 */
package valvirel.core.jaf.sql;

import drlvm.unsafe.Inaccessible;

@Inaccessible
enum MySQLToken implements Token {
    LENGTH_ONE_DELIMITER,
    LENGTH_TWO_DELIMITER,
    LENGTH_THREE_DELIMITER,
    SINGLE_LINE_COMMENT,
    MULTI_LINE_COMMENT,
    STRING_LITERAL,
    NUMERIC_LITERAL,
    HEX_LITERAL,
    BIT_LITERAL,
    IDENTIFIER,
    QUOTED_IDENTIFIER,
    USER_DEFINED_VARIABLE,
    UNKNOWN_TOKEN;

    public boolean isComment() {
        return this == SINGLE_LINE_COMMENT || this == MULTI_LINE_COMMENT;
    }

    public boolean isUnknownToken() {
        return this == UNKNOWN_TOKEN;
    }

    public boolean isUnquotedTokenType() {
        return this == NUMERIC_LITERAL || this == IDENTIFIER;
    }
}
