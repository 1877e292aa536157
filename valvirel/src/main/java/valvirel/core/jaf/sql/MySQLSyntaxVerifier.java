/*
 * Splits a MySQL statement into tokens and checks the syntax of each one. identifyNextToken picks
 * a token kind from the characters at a position, and verifyNextToken scans that token and returns
 * the position after it, or a negated position when the token is malformed. Two per-instance flags
 * change how quotes behave: with ansiQuotesMode a double quote delimits an identifier instead of a
 * string, and with noBackslashEscapeMode a backslash inside a string is an ordinary character. The
 * delimiter set and the numeric state verifier are built once in the static block and shared by
 * every instance. The nested Factory checks the setting names and builds an instance from them.
 */
package valvirel.core.jaf.sql;

import java.util.Arrays;
import java.util.HashSet;

class MySQLSyntaxVerifier extends SQLSyntaxVerifier<MySQLToken> {

    private static final char ESCAPE_CHAR = '\\';
    private static final char[] ESCAPE_SEQ = { '0', '\'', '"', 'b', 'n', 'r', 't', 'Z', '\\', '%', '_' };
    private final boolean noBackslashEscapeMode;
    private final boolean ansiQuotesMode;
    /**
     * Holds the operator and punctuation delimiters, each one to three characters long, filled in
     * by the static block.
     */
    private static final PrefixTree PREFIX_TREE = new PrefixTree();
    private static final NumericStateVerifier NUMERIC_STATE_VERIFIER;
    private final DatabaseVendor vendor;

    MySQLSyntaxVerifier(boolean noBackslashEscapeMode, boolean ansiQuotesMode, DatabaseVendor vendor) {
        this.noBackslashEscapeMode = noBackslashEscapeMode;
        this.ansiQuotesMode = ansiQuotesMode;
        this.vendor = vendor;
    }

    protected MySQLToken getUnknownToken() {
        return MySQLToken.UNKNOWN_TOKEN;
    }

    protected NumericStateVerifier getNumericVerifier() {
        return NUMERIC_STATE_VERIFIER;
    }

    /**
     * Tests run in a fixed order and the first match wins, so the order settles overlaps. '-- '
     * and '#' are taken as comments before '-' or digits are looked at, and '0x' and '0b' become
     * hex or bit literals before the leading zero can start a number. N'..' and _charset'..'
     * become strings before their letters can start an identifier. A '-' or '.' followed by a
     * digit is a number rather than a delimiter or identifier.
     */
    protected MySQLToken identifyNextToken(String sql, int pos) {
        if (isSingleLineComment(sql, pos)) {
            return MySQLToken.SINGLE_LINE_COMMENT;
        }
        if (isMultiLineComment(sql, pos)) {
            return MySQLToken.MULTI_LINE_COMMENT;
        }
        if (isHexadecimalLiteral(sql, pos)) {
            return MySQLToken.HEX_LITERAL;
        }
        if (isBitLiteral(sql, pos)) {
            return MySQLToken.BIT_LITERAL;
        }
        if (isNumericLiteral(sql, pos)) {
            return MySQLToken.NUMERIC_LITERAL;
        }
        if (isStringLiteral(sql, pos)) {
            return MySQLToken.STRING_LITERAL;
        }
        if (isQuotedIdentifier(sql, pos)) {
            return MySQLToken.QUOTED_IDENTIFIER;
        }
        if (isUserDefinedVariable(sql, pos)) {
            return MySQLToken.USER_DEFINED_VARIABLE;
        }
        if (isIdentifier(sql, pos)) {
            return MySQLToken.IDENTIFIER;
        }
        
        // A delimiter length outside 1 to 3, including 0 when nothing matches, falls through to
        // UNKNOWN_TOKEN.
        int delimiterLength;
        
        if ((delimiterLength = getDelimiterLength(sql, pos)) > 0) {
            switch (delimiterLength) {
            case 1: 
                return MySQLToken.LENGTH_ONE_DELIMITER;
            case 2:
                return MySQLToken.LENGTH_TWO_DELIMITER;
            case 3:
                return MySQLToken.LENGTH_THREE_DELIMITER;
            }
        }
        
        return MySQLToken.UNKNOWN_TOKEN;
    }

    /**
     * Returns the index just past the token on success, or the failing position multiplied by -1
     * on failure. Fixed-length delimiters need no scanning because identifyNextToken already
     * matched them.
     */
    protected int verifyNextToken(MySQLToken token, String sql, int pos) {
        switch(token) {
        case LENGTH_ONE_DELIMITER:
            return pos + 1;
        case LENGTH_TWO_DELIMITER:
            return pos + 2;
        case LENGTH_THREE_DELIMITER:
            return pos + 3;
        case SINGLE_LINE_COMMENT:
            return verifySingleLineComment(sql, pos);
        case MULTI_LINE_COMMENT:
            return verifyMultiLineComment(sql, pos);
        case STRING_LITERAL:
            return verifyStringLiteral(sql, pos);
        case NUMERIC_LITERAL:
            return verifyNumericLiteral(sql, pos);
        case IDENTIFIER:
            return verifyIdentifier(sql, pos);
        case QUOTED_IDENTIFIER:
            return verifyQuotedIdentifier(sql, pos);
        case HEX_LITERAL:
            return verifyHexadecimalLiteral(sql, pos);
        case BIT_LITERAL:
            return verifyBitLiteral(sql, pos);
        case USER_DEFINED_VARIABLE:
            return verifyUserDefinedVariable(sql, pos);
        default:
            // UNKNOWN_TOKEN, and any kind without a case, is reported as a failure at pos.
            return pos * -1;
        }
    }

    private int getDelimiterLength(String sql, int pos) {
        return PREFIX_TREE.getLongestPrefixLength(sql, pos);
    }

    private boolean isStringLiteral(String sql, int pos) {
        char ch = sql.charAt(firstCharacterPositionAfterCharSet(sql, pos));

        // A double quote starts a string only when ansiQuotesMode is off; otherwise
        // isQuotedIdentifier claims it.
        return ch == '\'' || (ch == '"' && !ansiQuotesMode);
    }

    /**
     * Returns the index of the opening quote when pos starts a character-set prefix, else pos
     * itself. For N'abc' at 0 it returns 1. For _latin1'a' at 0 the loop walks the underscore,
     * letters and digit and returns 7, the quote. A prefix with no quote after it, such as _abc,
     * leaves pos unchanged, so the text is not a string.
     */
    private int firstCharacterPositionAfterCharSet(String sql, int pos) {
        char ch = sql.charAt(pos);
        
        if ((ch == 'n' || ch == 'N') && pos + 1 < sql.length()) {
            char nextChar = sql.charAt(pos + 1);

            if (nextChar == '\'' || nextChar == '"' && !ansiQuotesMode) {
                return pos + 1;
            }
        }
        if (ch == '_') {
            // The scan starts at pos itself; the leading underscore passes the test, so no
            // separate step past it is needed.
            for (int i = pos; i < sql.length(); ++i) {
                char nextChar = sql.charAt(i);
                
                if (nextChar != '_' && !LETTER_OR_DIGIT_CHECKER.matches(nextChar)) {
                    if (nextChar == '\'' || nextChar == '"' && !ansiQuotesMode) {
                        return i;
                    }
                    break;
                }
            }
        }
        return pos;
    }

    private boolean isQuotedIdentifier(String sql, int pos) {
        char ch = sql.charAt(pos);

        // A leading dot is looked past, so .`c` counts as a quoted identifier.
        if (ch == '.') {
            ch = sql.charAt(pos + 1);
        }
        return ch == '`' || (ch == '"' && ansiQuotesMode);
    }

    private boolean isIdentifier(String sql, int pos) {
        char ch = sql.charAt(pos);
        
        // The dot is accepted so that a name part starting with '.' is an identifier, and any
        // character from 0x0080 up counts as an identifier character.
        return ch == '.' || ch == '$' || ch == '_' || LETTER_OR_DIGIT_CHECKER.matches(ch)
                 || (ch >= 0x0080 && ch <= 0xffff);
    }

    private boolean isNumericLiteral(String sql, int pos) {
        char ch = sql.charAt(pos);
        int length = sql.length();

        // A sign counts only when a digit follows, directly or after a dot, so '+1' and '-.5' are
        // numbers. A '-- ' comment start and a lone trailing sign are not.
        if (ch == '-' || ch == '+') {
            if (isSingleLineComment(sql, pos) || pos + 1 >= length) {
                return false;
            }
            ch = sql.charAt(++pos);
        }
        if (ch == '.') {
            if (pos + 1 >= length) {
                return false;
            }
            ch = sql.charAt(++pos);
        }
        return DIGIT_CHECKER.matches(ch);
    }

    protected boolean isComment(MySQLToken token, String sql, int pos) {
        if (token == MySQLToken.SINGLE_LINE_COMMENT) {
            return isSingleLineComment(sql, pos);
        }
        if (token == MySQLToken.MULTI_LINE_COMMENT) {
            return isMultiLineComment(sql, pos);
        }
        return false;
    }

    private boolean isSingleLineComment(String sql, int pos) {
        return sql.charAt(pos) == '#' || sql.startsWith("-- ", pos);
    }

    private boolean isMultiLineComment(String sql, int pos) {
        return sql.startsWith("/*", pos);
    }

    private int verifySingleLineComment(String sql, int pos) {
        int length = sql.length();

        // Scanning starts after the first comment character. The newline belongs to the token, so
        // the result is the index after it, or the input length when there is none.
        for (int i = pos + 1; i < length; ++i) {
            if (sql.charAt(i) == '\n') {
                return i + 1;
            }
        }
        return length;
    }

    private int verifyMultiLineComment(String sql, int pos) {
        int end = sql.indexOf("*/", pos + 2);

        return end >= 0 ? end + 2 : end;
    }

    /**
     * Scans from the opening quote, found past any character-set prefix, to the end of the
     * literal. Returns the index after it, or the negated length when the input ends inside it.
     */
    private int verifyStringLiteral(String sql, int pos) {
        int length = sql.length();
        int i = firstCharacterPositionAfterCharSet(sql, pos);
        char quote = sql.charAt(i++);

        while (i < length) {
            char ch = sql.charAt(i);

            // The character after a backslash is stepped over by the ++i at the bottom of the
            // loop, so an escaped quote never closes the string. A backslash as the last character
            // is a failure.
            if (!noBackslashEscapeMode && ch == ESCAPE_CHAR) {
                ++i;
                if (i == length) {
                    return length * -1;
                }
                for (char escape : ESCAPE_SEQ) {
                    if (sql.charAt(i) == escape) {
                        if (i == length) {
                            return length * -1;
                        }
                        break;
                    }
                }
            } else if ((ch == '\'' && quote == '\'') || (ch == '"' && quote == '"' && !ansiQuotesMode)) {
                // After a closing quote, whitespace is skipped, and if the same quote follows,
                // scanning goes on. This covers a doubled quote ('it''s') and adjacent literals
                // separated by spaces: for 'a' 'b', the quote at 2 is followed by a space and then
                // the quote at 4, so the scan continues and returns 7.
                if (++i == length) {
                    return length;
                }
                i = skipWhitespace(sql, i, length);
                if (i == length || sql.charAt(i) != quote) {
                    return i;
                }
            }
            ++i;
        }
        return length * -1;
    }

    /**
     * Returns the index after a backtick name, or after a double-quoted name when ansiQuotesMode
     * is on. A doubled quote is an escape and does not end the name. A NUL character or an
     * unterminated name yields the negated length. If a dot follows the closing quote, the next
     * name part is verified too, so `a`.`b` is one token ending at 7.
     */
    private int verifyQuotedIdentifier(String sql, int pos) {
        if(sql.charAt(pos) == '.') {
            ++pos;
        }
        char quote = sql.charAt(pos);
        int length = sql.length();
        
        for (int i = pos + 1; i < length; ++i) {
            char ch = sql.charAt(i);

            if (ch < 0x0001 || ch > 0xffff) {
                return length * -1;
            }
            if ((ch == '`' && quote == '`') || (ch == '"' && quote == '"' && ansiQuotesMode)) {
                if(++i >= length) {
                    return i;
                }
                ch = sql.charAt(i);
                // i now sits on the second quote, and the loop's ++i moves past it.
                if((ch == '`' && quote == '`') || (ch == '"' && quote == '"' && ansiQuotesMode)) {
                    continue; //escaped quote character
                }
                if(isMultiPartIdentifier(sql, i)) {
                    return verifyMultiPartIdentifier(sql, i + 1);
                }
                return i;
            }
        }
        return length * -1;
    }

    private boolean isMultiPartIdentifier(String sql, int pos) {
        if(pos < sql.length()) {
            return sql.charAt(pos) == '.';
        }
        return false;
    }

    /**
     * Verifies the part after a dot in a qualified name, quoted or plain, and returns a negated
     * position when neither kind starts there.
     */
    private int verifyMultiPartIdentifier(String sql, int pos) {
        if(isQuotedIdentifier(sql, pos)) {
            return verifyQuotedIdentifier(sql, pos);
        }
        if(isIdentifier(sql, pos)) {
            return verifyIdentifier(sql, pos);
        }
        return pos * -1;
    }

    /**
     * The first character was already accepted by isIdentifier, so checking starts at pos + 1.
     * Here a dot ends the plain part and hands over to verifyMultiPartIdentifier, so t.col is one
     * token ending at 5.
     */
    private int verifyIdentifier(String sql, int pos) {
        int length = sql.length();

        for (int i = pos + 1; i < length; ++i) {
            char ch = sql.charAt(i);

            if (!(ch == '$' || ch == '_' || LETTER_OR_DIGIT_CHECKER.matches(ch)
                         || (ch >= 0x0080 && ch <= 0xffff))) {
                if(isMultiPartIdentifier(sql, i)) {
                    return verifyMultiPartIdentifier(sql, i + 1);
                }
                return i;
            }
        }
        return length;
    }

    /**
     * Returns the index where the literal ends, negated when the state machine ends invalid or
     * incomplete.
     */
    private int verifyNumericLiteral(String sql, int pos) {
        int i = pos;
        char ch = sql.charAt(i);

        // When isNumericLiteral has accepted pos, a digit follows any sign and dot, so these reads
        // stay inside the string.
        if (ch == '+' || ch == '-') {
            ch = sql.charAt(++i);
        }
        
        NumericStateVerifier.NumericState state = NumericStateVerifier.NumericState.FIRST_DIGIT;

        if (ch == '.') {
            state = NumericStateVerifier.NumericState.DECIMAL;
            ch = sql.charAt(++i);
        }
        if ( ! getNumericVerifier().isDigit(ch)) {
            return i * -1;
        }
        int length = sql.length();
        int lastIndex = i;

        // Each round skips a run of digits and feeds the next character to the state machine.
        // Right after an exponent marker, its sign and first digit are fed at once, so the digits
        // after them are then skipped in LAST_DIGIT.
        while ((lastIndex = skipDigits(sql, i, length)) < length) {

            state = getNumericVerifier().verifyNumericState(state, sql.charAt(lastIndex));
            if(state == NumericStateVerifier.NumericState.EXPONENT && lastIndex + 1 < length) {
                state = getNumericVerifier().verifyNumericState(state, sql.charAt(++lastIndex));
            }
            if(state == NumericStateVerifier.NumericState.EXPONENT_SIGN && lastIndex + 1 < length) {
                state = getNumericVerifier().verifyNumericState(state, sql.charAt(++lastIndex));
            }
            
            if (state.isEnd()) {
                break;
            }
            i = lastIndex + 1;
        }
        // An exponent marker or sign at the very end of the input leaves the state EXPONENT or
        // EXPONENT_SIGN, which isValid rejects, so the end position comes back negated.
        if ( ! state.isComplete() && i < length) {
            state = getNumericVerifier().verifyNumericState(state, sql.charAt(i));
        }
        return state.isValid() ? lastIndex : lastIndex * -1;
    }

    private boolean isHexadecimalLiteral(String sql, int pos) {
        if(pos + 1 >= sql.length()) {
            return false;
        }
        // The quoted form accepts an uppercase or lowercase X, while the unquoted form accepts
        // only a lowercase 0x.
        return sql.startsWith("X'", pos) || sql.startsWith("x'", pos) || sql.startsWith("0x", pos);
    }

    private int verifyHexadecimalLiteral(String sql, int pos) {
        return verifySingleQuotedOrUnquotedLiteralUsingChecker(sql, pos, HEX_CHECKER);
    }

    private boolean isBitLiteral(String sql, int pos) {
        if(pos + 1 >= sql.length()) {
            return false;
        }
        // Only a lowercase b' prefix is accepted for the quoted form.
        return sql.startsWith("b'", pos) || sql.startsWith("0b", pos);
    }

    private int verifyBitLiteral(String sql, int pos) {
        return verifySingleQuotedOrUnquotedLiteralUsingChecker(sql, pos, BINARY_CHECKER);
    }

    /**
     * Both prefixes are two characters, so scanning starts at pos + 2, and the character at pos +
     * 1 tells the forms apart. A quoted literal must end at a single quote; X'1F' returns 5, the
     * index after it, and any other stop makes it fail. An unquoted literal such as 0x1F ends at
     * the first character that does not match, with no error.
     */
    private int verifySingleQuotedOrUnquotedLiteralUsingChecker(String sql, int pos, CharChecker checker) {
        int i = pos + 2;
        boolean isQuoted = sql.charAt(pos + 1) == '\'';

        while (i < sql.length()) {
            char ch = sql.charAt(i);

            if (checker.matches(ch)) {
                ++i;
            } else if ((ch == '\'') && isQuoted) {
                return i + 1;
            } else {
                break;
            }
        }
        
        return isQuoted ? i * -1 : i;
    }

    private boolean isUserDefinedVariable(String sql, int pos) {
        // An @ counts only when a quote or a name character follows it.
        if(pos + 1 < sql.length() && sql.charAt(pos) == '@') {
            int i = pos + 1;
            char ch = sql.charAt(i);

            return isUserDefinedQuotedIdentifier(sql, i)
                    || (ch == '$' 
                        || ch == '_' 
                        || ch == '.'
                        || LETTER_OR_DIGIT_CHECKER.matches(ch));
        }
        return false;
    }

    private boolean isUserDefinedQuotedIdentifier(String sql, int pos) {
        char ch = sql.charAt(pos);
                
        return (ch == '\'') || (ch == '`') || (ch == '"');
    }

    private int verifyUserDefinedVariable(String sql, int pos) {
        int length = sql.length();
        int i = pos + 1;
        
        // A quoted variable name is not scanned; the token is taken to run to the end of the
        // input.
        if(isUserDefinedQuotedIdentifier(sql, i)) {
            return length;
        }
        // Unlike plain identifiers, a dot belongs to the name here, and characters from 0x0080 up
        // do not.
        while (i < length) {
            char ch = sql.charAt(i);
            
            if ( ! (ch == '$' 
                    || ch == '_' 
                    || ch == '.'
                    || LETTER_OR_DIGIT_CHECKER.matches(ch))) {
                return i;
            }
            ++i;
        }
        return i;
    }

    static {
        // Entries overlap, such as <, <= and <=>; identifyNextToken turns the matched length into
        // one of the three delimiter tokens.
        PREFIX_TREE.addAll(Arrays.asList(
                "||",
                "&&",
                "!",
                "<=>",
                "=",
                ">=",
                ">",
                "<=",
                "<",
                "<>",
                "!=",
                "|",
                "&",
                "<<",
                ">>",
                "+",
                "-",
                "*",
                "/",
                "%",
                "^",
                "~",
                "(",
                ")",
                "{",
                "}",
                ",",
                ";"));
        // MySQL numbers take no suffix. isSuffix is always false, so the SUFFIX state is never
        // entered, and reaching nextStateForSuffix is treated as an error.
        NUMERIC_STATE_VERIFIER = new NumericStateVerifier() {
                
                protected NumericState nextStateForSuffix() {
                    throw new IllegalStateException("SUFFIX is not a valid state for MySQLSyntaxVerifier");
                }
            
                protected boolean isDigit(char c) {
                    return DIGIT_CHECKER.matches(c);
                }

                protected boolean isSuffix(char c) {
                    return false;
                }
        };
    }
    
    public static abstract class Factory extends SyntaxVerifierFactory {

        static final String ANSI_QUOTES = "ansiquotes";
        static final String NO_BACKSLASH_ESCAPES = "nobackslashescapes";
        private static final HashSet<String> MYSQL_SPECIFIC_KEYS = 
                new HashSet<>(Arrays.asList(ANSI_QUOTES, NO_BACKSLASH_ESCAPES));

        public static void verifySettings(String[] settings) {
            verifySettings(settings, MYSQL_SPECIFIC_KEYS);
        }

        /**
         * Settings are checked against the two MySQL keys before being read. The constructor takes
         * the backslash flag before the quotes flag, so swapping the arguments would silently
         * exchange the two modes.
         */
        public static SQLSyntaxVerifier create(String[] settings, DatabaseVendor vendor) {
            verifySettings(settings, MYSQL_SPECIFIC_KEYS);
            boolean ansi = isSettingOn(settings, ANSI_QUOTES);
            boolean noBackslash = isSettingOn(settings, NO_BACKSLASH_ESCAPES);
            
            return new MySQLSyntaxVerifier(noBackslash, ansi, vendor);
        }
    }

    @Override
    public DatabaseVendor getDatabaseVendor() {
        return this.vendor;
    }

    @Override
    protected MySQLToken getLengthOneDelimiterToken() {
        return MySQLToken.LENGTH_ONE_DELIMITER;
    }
}
