package valvirel.core.jaf.sql;

class OracleSQLSyntaxVerifier extends SQLSyntaxVerifier<OracleSQLToken> {

    private static final char[] SIMPLE_DELIMITER_SYMBOLS
            = new char[] { '+', '%', '\'', '.', '/', '(', ')', ':', ',', '*', '"', '=', '<', '>', '@', ';', '-' };

    private static final String[] COMPOUND_DELIMITER_SYMBOLS
            = new String[] { ":=", "=>", "||", "**", "<<", ">>", "/*", "*/", "..", "<>", "!=", "~=", "^=", "<=", ">=", "--" };

    private static final char[] INVALID_ALTERNATE_QUOTE_DELIMITERS
            = new char[] {' ', '\t', '\r' };

    private static final String[] ALTERNATE_QUOTE_DELIMITER_PAIRS
            = new String[] {"[]", "{}", "<>", "()"};

    private static final CharChecker WHITESPACE_CHECKER = new CharChecker() {
        public boolean matches(char c) {
            return c == '\u0000' || Character.isWhitespace(c);
        }
    };

    @Override
    protected CharChecker getWhiteSpaceChecker() {
        return WHITESPACE_CHECKER;
    }

    private static final NumericStateVerifier NUMERIC_STATE_VERIFIER = new NumericStateVerifier() {

        @Override
        protected NumericState nextStateForSuffix() { return NumericState.VALID_END; }

        @Override
        protected boolean isDigit(char c) {
            return DIGIT_CHECKER.matches(c);
        }

        @Override
        protected boolean isSuffix(char c) {
            return c == 'f' || c == 'F'
                    || c == 'd' || c == 'D';
        }

    };

    @Override
    protected NumericStateVerifier getNumericVerifier() { return NUMERIC_STATE_VERIFIER; }


    public OracleSQLSyntaxVerifier() { }

    @Override
    protected OracleSQLToken identifyNextToken(String sql, int position) {
        if (isSingleLineComment(sql, position)) {
            return OracleSQLToken.SINGLE_LINE_COMMENT;
        }
        if (isMultiLineComment(sql, position)) {
            return OracleSQLToken.MULTI_LINE_COMMENT;
        }
        if (isNumericLiteral(sql, position)) {
            return OracleSQLToken.NUMERIC_LITERAL;
        }
        if (isStringLiteral(sql, position)) {
            return OracleSQLToken.STRING_LITERAL;
        }
        if (isQuotedIdentifier(sql, position)) {
            return OracleSQLToken.QUOTED_IDENTIFIER;
        }
        if (isIdentifier(sql, position)) {
            return OracleSQLToken.IDENTIFIER;
        }
        if (isCompoundDelimiter(sql, position)) {
            return OracleSQLToken.COMPOUND_DELIMITER;
        }
        if (isSimpleDelimiter(sql, position)) {
            return OracleSQLToken.SIMPLE_DELIMITER;
        }
        return OracleSQLToken.UNKNOWN_TOKEN;
    }


    @Override
    protected int verifyNextToken(OracleSQLToken token, String sql, int position) {
        switch (token) {
            case SIMPLE_DELIMITER: return position + 1;
            case COMPOUND_DELIMITER: return position + 2;
            case SINGLE_LINE_COMMENT: return verifySingleLineComment(sql, position);
            case MULTI_LINE_COMMENT: return verifyMultiLineComment(sql, position);
            case STRING_LITERAL: return verifyStringLiteral(sql, position);
            case NUMERIC_LITERAL: return verifyNumericLiteral(sql, position);
            case IDENTIFIER: return verifyIdentifier(sql, position);
            case QUOTED_IDENTIFIER: return verifyQuotedIdentifier(sql, position);
            case UNKNOWN_TOKEN:
            default: return position * -1;
        }
    }


    private boolean isCompoundDelimiter(String sql, int position) {

        int next = position + 1;
        if (next < sql.length()) {
            char firstC = sql.charAt(position), secondC = sql.charAt(next);
            for (String delimiter : COMPOUND_DELIMITER_SYMBOLS) {
                if (firstC == delimiter.charAt(0) && secondC == delimiter.charAt(1))
                    return true;
            }
        }
        return false;
    }


    private boolean isSimpleDelimiter(String sql, int position) {

        char c = sql.charAt(position);
        for (char delimiter : SIMPLE_DELIMITER_SYMBOLS) {
            if (c == delimiter)
                return true;
        }
        return false;
    }


    private boolean isStringLiteral(String sql, int position) {

        char c = sql.charAt(position);
        int length = sql.length();

        if (c == 'N' || c == 'n') {
            if (++position >= length)
                return false;
            c = sql.charAt(position);
        }
        if (c == 'Q' || c == 'q') {
            if (++position >= length)
                return false;
            c = sql.charAt(position);
        }
        return (c == '\'');
    }


    private boolean isQuotedIdentifier(String sql, int position) {

        return (sql.charAt(position) == '\"');
    }


    private boolean isIdentifier(String sql, int position) {

        return (Character.isLetter(sql.charAt(position)) && !isStringLiteral(sql, position));
    }


    private boolean isNumericLiteral(String sql, int position) {

        char c = sql.charAt(position);
        int length = sql.length();
        boolean isvalid = true;

        if (c == '-' || c == '+') {
            if (isSingleLineComment(sql, position)) {
                isvalid = false;
            } else if (position + 1 < length) {
                c = sql.charAt(++position);
            } else {
                isvalid = false;
            }
        }

        if (isvalid) {
            if (c == '.') {
                if (position + 1 < length) {
                    c = sql.charAt(++position);
                } else {
                    isvalid = false;
                }
            }

            if (isvalid) {
                isvalid = Character.isDigit(c);
            }
        }

        return isvalid;
    }


    @Override
    protected boolean isComment(OracleSQLToken token, String sql, int position) {
        if (token == OracleSQLToken.SINGLE_LINE_COMMENT) { return isSingleLineComment(sql, position); }
        if (token == OracleSQLToken.MULTI_LINE_COMMENT) {  return isMultiLineComment(sql, position); }
        return false;
    }


    private boolean isSingleLineComment(String sql, int position) {

        return sql.regionMatches(position, "--", 0, 2);
    }


    private boolean isMultiLineComment(String sql, int position) {

        return sql.regionMatches(position, "/*", 0, 2);
    }


    private int verifySingleLineComment(String sql, int position) {
        int length = sql.length(), next = length;

        for (int i = position + 2; i < length; i++) {
            char c = sql.charAt(i);
            if (c == '\n') {
                next = i + 1;
                break;
            } else if (c == '\r') {
                next = (++i < length && sql.charAt(i) == '\n') ? ++i : i;
                break;
            }
         }
        return next;
    }


    private int verifyMultiLineComment(String sql, int position) {

        int next = sql.indexOf("*/", position + 2);
        return (next >= 0) ? next + 2 : next;
    }


    private int verifyStringLiteral(String sql, int position) {

        int length = sql.length();
        char c = sql.charAt(position);

        if (c == 'N' || c == 'n') {
            c = sql.charAt(++position);
        }

        if (c == 'Q' || c == 'q') {
            return verifyAlternateQuotedStringLiteral(sql, ++position);
        }
        else {
            ++position;
        }

        // A doubled quote is an escaped quote inside the literal
        for (int i = position; i < length; i++) {
            if (sql.charAt(i) == '\'') {
                if (++i >= length) {
                    return i;
                }
                if (sql.charAt(i) != '\'') {
                    return i;
                }
            }
        }
        return length * -1;
    }


    private final int verifyAlternateQuotedStringLiteral(String sql, int position) {

        int length = sql.length();

        if (position + 1 < length && sql.charAt(position) == '\'') {
            char delimiter = sql.charAt(++position);

            boolean isvalid = true;
            for (char disallowedDelimiter : INVALID_ALTERNATE_QUOTE_DELIMITERS) {
                if (disallowedDelimiter == delimiter) {
                    isvalid = false;
                    break;
                }
            }
            if (!isvalid) return position * -1;

            for (String delimiterPair : ALTERNATE_QUOTE_DELIMITER_PAIRS) {
                if (delimiter == delimiterPair.charAt(0)) {
                    delimiter = delimiterPair.charAt(1);
                    break;
                }
            }

            for (int i = ++position; i < length; i++) {
                if (sql.charAt(i) == delimiter) {
                    int next = i + 1;
                    if (next >= length) {
                        return next * -1;
                    }
                    if (sql.charAt(next) == '\'') {
                        return next + 1;
                    }
                }
            }
            return length * -1;
        }
        return position * -1;
    }


    private int verifyQuotedIdentifier(String sql, int position) {

        int next = sql.indexOf('"', position + 1);
        if (next == -1) return sql.length() * -1;

        next += 1;
        if (next < sql.length() && isMultiPartIdentifier(sql, next)) {
            return verifyMultiPartIdentifier(sql, next + 1);
        }
        else {
            return next;
        }
    }


    private boolean isMultiPartIdentifier(String sql, int position) {

        char c = sql.charAt(position);
        return (c == '.' || c == '@');
    }


    private int verifyMultiPartIdentifier(String sql, int position) {

        if (position < sql.length()) {
            if (sql.charAt(position) == '*') {
                return position + 1;
            }
            if (isQuotedIdentifier(sql, position)) {
                return verifyQuotedIdentifier(sql, position);
            }
            if (isIdentifier(sql, position)) {
                return verifyIdentifier(sql, position);
            }
        }
        return position * -1;
    }


    private int verifyIdentifier(String sql, int position) {

        int length = sql.length(), next = length;

        for (int i = position; i < length; i++) {
            char c = sql.charAt(i);
            if (Character.isLetterOrDigit(c) || c == '$' || c == '_' || c == '#')
                continue;
            else if (isMultiPartIdentifier(sql, i)) {
                next = verifyMultiPartIdentifier(sql, i + 1);
                break;
            }
            next = i;  break;
        }
        return next;
    }


    private int verifyNumericLiteral(String sql, int position) {

        int i = position;
        char c = sql.charAt(i);

        if (c == '+' || c == '-') {
            c = sql.charAt(++i);
        }

        NumericStateVerifier.NumericState state = NumericStateVerifier.NumericState.FIRST_DIGIT;
        if (c == '.') {
            state = NumericStateVerifier.NumericState.DECIMAL;
            c = sql.charAt(++i);
        }

        if (!getNumericVerifier().isDigit(c)) {
            return i * -1;
        }

        int length = sql.length();
        int next;

        for ( ; (next = skipDigits(sql, i, length)) < length; i = next + 1) {
            state = getNumericVerifier().verifyNumericState(state, sql.charAt(next));

            // An exponent marker may be followed by a sign, which in turn is followed by the exponent digits
            if (state == NumericStateVerifier.NumericState.EXPONENT && next + 1 < length) {
                state = getNumericVerifier().verifyNumericState(state, sql.charAt(++next));
            }
            if (state == NumericStateVerifier.NumericState.EXPONENT_SIGN && next + 1 < length) {
                state = getNumericVerifier().verifyNumericState(state, sql.charAt(++next));
            }
            if (state.isEnd())
                break;
        }

        if (!state.isComplete() && i < length) {
            state = getNumericVerifier().verifyNumericState(state, sql.charAt(i));
        }

        return (state.isValid()) ? next : next * -1;
    }


    @Override
    protected OracleSQLToken getUnknownToken() { return OracleSQLToken.UNKNOWN_TOKEN; }

    @Override
    protected OracleSQLToken getLengthOneDelimiterToken() { return OracleSQLToken.SIMPLE_DELIMITER; }


    @Override
    public DatabaseVendor getDatabaseVendor() { return DatabaseVendor.ORACLE; }

}
