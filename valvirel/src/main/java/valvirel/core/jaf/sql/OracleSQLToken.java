/*
 * Token kinds the Oracle verifier uses: identifyNextToken picks one at each position, and
 * verifyNextToken returns its end offset, which is negated for UNKNOWN_TOKEN.
 */
package valvirel.core.jaf.sql;

import drlvm.unsafe.Inaccessible;

@Inaccessible
enum OracleSQLToken implements Token {

    SIMPLE_DELIMITER,
    COMPOUND_DELIMITER,
    SINGLE_LINE_COMMENT,
    MULTI_LINE_COMMENT,
    STRING_LITERAL,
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

    /**
     * True only for NUMERIC_LITERAL and IDENTIFIER, whose text carries no quote marks.
     */
    public boolean isUnquotedTokenType() {
        return (this == NUMERIC_LITERAL || this == IDENTIFIER);
    }

}
