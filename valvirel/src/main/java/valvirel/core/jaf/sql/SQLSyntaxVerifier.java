package valvirel.core.jaf.sql;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.tainting.TaintBackend;
import valvirel.core.tainting.TaintDataIterator;
import valvirel.core.tainting.TaintDebugger;
import valvirel.core.tainting.TaintSource;

/**
 * The SQLSyntaxVerifier takes in an SQL query that is possibly tainted by user-supplied
 * data, and it determines whether or not its syntax should be regarded as normal.
 * 
 * In Oceanic:
 * 
 * 1.) A query is normal if the tainted data does not modify the SQL's syntax in any 
 *     way, shape or form.
 * 2.) All other queries are abnormal and should be regarded as SQLi attempts.
 * 
 * This verifier does not attempt to distinguish between different kinds of attacks.
 */
public abstract class SQLSyntaxVerifier<T extends Token>
{
    /**
     * The SyntaxVerifierFactory is the one correct way to obtain an SQLSyntexVerifier.  
     * Using this class will get the appropriate verifier for the vendor passed in.
     */
    public static abstract class SyntaxVerifierFactory
    {
        /**
         * This method verifies that the SQL settings are valid.
         * 
         * @param dbVendorSettings The settings to verify for the databaseVendor.
         * @param databaseVendor The target database vendor. 
         */
        private final static void verifySettings(DatabaseVendor databaseVendor, 
            String[] dbVendorSettings)
        {
            // The settings check runs before construction, so an invalid setting throws
            // IllegalArgumentException and no verifier is made.
            switch (databaseVendor)
            {
                case MYSQL:
                // MariaDB shares the MySQL settings and verifier, and the vendor is passed so the
                // verifier reports which one it serves.
                case MARIADB: // settings are the same for mysql and mariadb
                    MySQLSyntaxVerifier.Factory.verifySettings(dbVendorSettings);
                    break;
                case MSSQL:
                    TransactSQLSyntaxVerifier.Factory.verifySettings(dbVendorSettings);
                    break;
                case SYBASE:
                    SybaseSyntaxVerifier.Factory.verifySettings(dbVendorSettings);
                    break;
                // Vendors here ignore their settings, so any settings given to POSTGRES, ORACLE or
                // DB2 pass unchecked.
                default:
                    break; // other vendors have no settings to verify.
            }
        }
        
        /**
         * This method creates an SQLSyntaxVerifier for the specified databaseVendor.
         * 
         * @param databaseVendor The target database vendor.
         * @param vendorSettings The settings of Oceanic for that vendor (e.g. MySQL's "ANSI_QUOTES").
         * @return An SQLSyntaxVerifier corresponding to the vendor/settings combination.
         */
        public final static SQLSyntaxVerifier getSyntaxVerifier(DatabaseVendor databaseVendor,
            String[] vendorSettings)
        {
            if (databaseVendor == null)
            {
                return null;
            }

            // The raw return type lets callers assign the result to SQLSyntaxVerifier<?> without a
            // cast.
            verifySettings(databaseVendor, vendorSettings);

            switch (databaseVendor)
            {
                case MYSQL:
                case MARIADB:
                    return MySQLSyntaxVerifier.Factory.create(vendorSettings, databaseVendor);
                case MSSQL:
                    return TransactSQLSyntaxVerifier.Factory.create(vendorSettings);
                case POSTGRES:                    
                    return new PostgresSyntaxVerifier();
                case ORACLE:
                    return new OracleSQLSyntaxVerifier();
                case SYBASE:
                    return SybaseSyntaxVerifier.Factory.create(vendorSettings);
                case DB2:
                    return new DB2SyntaxVerifier(); // this should have no settings
            }
            
            // This is reached only for an enum constant that has no case above.
            throw new IllegalArgumentException("There is no SyntaxVerifier for this " +
                "DatabaseVendor: " + databaseVendor);
        }
        
        /**
         * This method verifies that the specified settings are valid.
         * 
         * @param settings The vendor settings to verify.
         * @param validSettings The legal values that these settings can inhabit.
         */
        static void verifySettings(String[] settings, Set<String> validSettings)
        {
            // An empty settings array always passes; a null array would throw
            // NullPointerException.
            for (String setting : settings)
            {
                if (!validSettings.contains(setting))
                {
                    throw new IllegalArgumentException("An invalid setting for a SQL vendor " +
                        "was provided.");
                }
            }
        }
        
        /**
         * This method determines if a setting is on.
         * 
         * @param settings The settings to examine.
         * @param setting The setting to find.
         * @return true if the setting is present; otherwise false.
         */
        protected static boolean isSettingOn(String[] settings, String setting)
        {
            // Matching is exact and case-sensitive.
            for (String otherSetting : settings)
            {
                if (setting.equals(otherSetting))
                {
                    return true;
                }
            }
            
            return false;
        }
    }


    /**
     * The CharChecker is the interface used to determine if a character matches a
     * certain condition.
     */
    protected static interface CharChecker
    {
        /**
         * This method determines if the test character matches the necessary condition or not.
         * 
         * @param nextChar The character being checked.
         * @return True if the condition matches.  False otherwise.
         */
        public boolean matches(char nextChar);
    }


    /**
     *  This character checker returns "true" if and only if the next character is a
     *  hexadecimal digit.
     */
    protected static final CharChecker HEX_CHECKER =
        new CharChecker()
    {
        @Override
        public boolean matches(char nextChar)
        {
            // Character.digit also accepts Unicode digits and full-width letters, not only ASCII
            // 0-9 and A-F.
            return Character.digit(nextChar, 16) >= 0;
        }
    };
    

    /**
     *  This character checker returns "true" if and only if the next character is either
     *  a '0' or a '1'.
     */
    protected static final CharChecker BINARY_CHECKER =
        new CharChecker()
    {
        @Override
        public boolean matches(char nextChar)
        {
            // Only characters whose base-2 value is 0 or 1 pass, including non-ASCII digit forms
            // of 0 and 1.
            return Character.digit(nextChar, 2) >= 0;
        }
    };


    /**
     *  This character checker returns "true" if and only if the next character is defined
     *  as a whitespace character by Character.isWhitespace().
     */
    protected static final CharChecker WHITESPACE_CHECKER =
        new CharChecker()
    {
        @Override
        public boolean matches(char nextChar)
        {
            // Character.isWhitespace does not include the no-break space U+00A0.
            return Character.isWhitespace(nextChar);
        }
    };


    /**
     *  This character checker returns "true" if and only if the next character 
     *  is a decimal digit.
     */
    protected static final CharChecker DIGIT_CHECKER =
        new CharChecker()
    {
        @Override
        public boolean matches(char nextChar)
        {
            // This is wider than ASCII: non-ASCII Unicode digits such as Arabic-Indic digits also
            // match.
            return Character.digit(nextChar, 10) >= 0;
        }
    };


    /**
     * This character checker returns "true" if and only if the next character is 
     * a letter in the range [A-Za-z]. 
     */
    protected static final CharChecker LETTER_CHECKER =
        new CharChecker()
    {
        @Override
        public boolean matches(char nextChar)
        {
            // An explicit ASCII range is used, so accented and other non-ASCII letters do not
            // match.
            return ((nextChar >= 'A') && (nextChar <= 'Z')) ||
                ((nextChar >= 'a') && (nextChar <= 'z'));
        }
    };


    /**
     * This character checker returns "true" if and only if the next character is a digit 
     * or a letter in the range [A-Za-z]. 
     */
    protected static final CharChecker LETTER_OR_DIGIT_CHECKER =
        new CharChecker()
    {
        @Override
        public boolean matches(char nextChar)
        {
            // The digit part is Unicode-wide, so this accepts non-ASCII digits but only ASCII
            // letters.
            return LETTER_CHECKER.matches(nextChar) ||
                DIGIT_CHECKER.matches(nextChar);
        }
    };


    /**
     * This prefix tree is used to recognize the delimiter token {@code '?'} that is used
     * in prepared statements.
     */
    private static final PrefixTree DELIMITERS_FOR_PREPARED_STATEMENTS =
        new PrefixTree(Arrays.asList("?"));


    /**
     * This prefix tree is used to recognize the delimiter tokens {@code '?'}, {@code '{'},
     * and {@code '}'} that are used in callable statements.
     */
    private static final PrefixTree DELIMITERS_FOR_CALLABLE_STATEMENTS =
        new PrefixTree(Arrays.asList("?", "{", "}"));

    /**
     * Whether to emit debugging information regarding how tainted data is being lexed.
     */
    static final boolean TRACE_TAINTED_LEXING = TaintDebugger.TRACE_TAINTING;

    protected SQLSyntaxVerifier()
    {
    }

    /**
     * This method returns the database vendor handled by this verifier.
     * 
     * @return The database vendor.
     */
    public abstract DatabaseVendor getDatabaseVendor();

    /**
     * This method creates the verification failure for the given reason.
     */
    private final SyntaxVerificationFailure abort(SyntaxVerificationResult result,
        int errorIndex, String optDescription)
    {
        // Passing VALID is a misuse and throws, because VALID means there is no failure to report.
        if (result != SyntaxVerificationResult.VALID)
        {
            return new SyntaxVerificationFailure(result, errorIndex, optDescription);
        }
        throw new IllegalArgumentException("Illegal abort reason");
    }


    /**
     * This method logs the result of the verification of a query.
     * 
     * @param sql The SQL query being lexed.
     * @param verificationResult The result of the verification.
     * @param failure An optional verification failure that encapsulates
     * information related to the failure.
     */
    private final void logVerifyResult(String sql, SyntaxVerificationResult verificationResult,
        SyntaxVerificationFailure failure)
    {
        // All methods called below never throw exceptions.  Transform into critical logic if they 
        // ever start throwing exceptions.  Or don't; logging can be really bad for security.
        try
        {
            // Log the main statement and verification result value.
            String verificationResultName = verificationResult.toString();
            // Output runs only when TRACE_TAINTED_LEXING is set; the whole method swallows every
            // Throwable, so tracing can never break verification.
            VMLog.debug(LogCategory.SQLI, verificationResultName + " \"" + sql + "\"");
            // The 2 covers the space and the opening quote in the line above, which aligns the
            // per-character rows under the query text.
            int spacerWidth = verificationResultName.length() + 2;
    
            // Allocate the StringBuilder such that its content is going to fit the outputted line.
            StringBuilder taintDebugStringBuilder = new StringBuilder(spacerWidth + sql.length() + 1);
            
            // Display the attributes of the SQL characters.  This 
            // allows us to see exactly how tainting interacted with the SQLi-related syntax.
            TaintDebugger.appendCharInfo(sql, spacerWidth, taintDebugStringBuilder);
    
            // If the parsing of the SQL terminated with an error, mark its position.
            // Every NUL character before the failure index moves the marker back by one column.
            if (failure != null)
            {
                int columnNumber = failure.index;
                
                // NUL characters occupy no column in the char-info row; for example a failure
                // index of 5 with one NUL before it marks column 4 plus the spacer.
                for (int i = 0, end = failure.index; i < end; i++)
                {
                    if (sql.charAt(i) == 0)
                    {
                        columnNumber-- ;
                    }
                }
    
                columnNumber += spacerWidth;
                // A failure at or past the last column is appended rather than placed, which
                // avoids an index out of range.
                if (columnNumber < taintDebugStringBuilder.length())
                {
                    taintDebugStringBuilder.setCharAt(columnNumber, 'X');
                }
                else
                {
                    taintDebugStringBuilder.append('X');
                }
            
                if (failure.description != null)
                {
                    taintDebugStringBuilder.append(" (").append(failure.description);
                    taintDebugStringBuilder.append(')');
                }
            }
            
            if (taintDebugStringBuilder.length() > 0)
            {
                VMLog.debug(LogCategory.SQLI, taintDebugStringBuilder.toString());
                taintDebugStringBuilder.setLength(0);
            }
    
            // Calculate general statistics about the SQL string.
            TaintDebugger.appendGenericCharStats(sql, spacerWidth, taintDebugStringBuilder);
            if (taintDebugStringBuilder.length() > 0)
            {
                VMLog.debug(LogCategory.SQLI, taintDebugStringBuilder.toString());
                taintDebugStringBuilder.setLength(0);
            }
    
            // Output the SQL characters with their corresponding source.
            int codePointIndex = 0;
            // appendCharSources returns the next code-point index, or a negative value once the
            // whole string has been written.
            do
            {
                taintDebugStringBuilder.setLength(0);
                codePointIndex = TaintDebugger.appendCharSources(codePointIndex, sql,
                    spacerWidth, taintDebugStringBuilder);
                if (taintDebugStringBuilder.length() > 0)
                {
                    VMLog.debug(LogCategory.SQLI, taintDebugStringBuilder.toString());
                }
            }
            while (codePointIndex >= 0);
            taintDebugStringBuilder.setLength(0);
        }
        catch (Throwable e) {}
    }

    /**
     * This method verifies the syntax of an SQL query for a potential SQLi attack.
     * 
     * @param sql The SQL query being verified.  This is a tainted string.
     * @param stmtType The type of the query being lexed.
     * @param sources The taint sources for the tainted query.
     * @return TaintedParamInfo containing all the information necessary to log an SQLi 
     * event with good detail.  If no tainted value is regarded as a threat, the method 
     * returns a null.
     */
    public TaintedParamInfo verifyStatement(String sql, QueryType stmtType, EnumSet<TaintSource> sources)
    {
        // Only ranges whose taint comes from the rule's sources are visited, so taint from other
        // sources is never treated as a threat.
        TaintDataIterator taintIterator = TaintDataIterator.iterator(sql, sources);

        // The tainted param info holds a reference to the TaintData of the query so that
        // it can be used when logging the event.
        while (taintIterator.hasNext())
        {
            taintIterator.next();
            // Each range is lexed against the whole query independently, so every range costs a
            // full pass over the query.
            TaintedParamInfo taintedParam = verifyParam(sql, stmtType, 
                taintIterator.getStartIndex(), taintIterator.getEndIndex());
            
            if (taintedParam != null)
            {
                return taintedParam;
            }
        }
        
        // No tainted value was regarded as a threat, or they had trusted sources.
        return null;
    }
    

    /**
     * This method verifies the given tainted range of an SQL query for a potential SQLi attack.
     * 
     * @param sql The SQL query being verified.  This is a tainted string.
     * @param stmtType The type of the query being lexed.
     * @param taintStartIndex The start of the tainted range.
     * @param taintEndIndex The end of the tainted range.
     * @return null if the tainted value is not a syntactic threat, and the tainted parameter 
     * information otherwise.
     */
    private TaintedParamInfo verifyParam(String sql, QueryType stmtType, int taintStartIndex,
        int taintEndIndex)
    {
        // Run the lexer across the SQL string to determine if it provokes a syntax issue.
        SyntaxVerificationFailure verifyResult = 
            verifyChars(sql, stmtType, taintStartIndex, taintEndIndex);

        // A null failure means the lexer found no problem in this range.
        SyntaxVerificationResult verifyResultValue = (verifyResult == null) ? 
            SyntaxVerificationResult.VALID : verifyResult.reason;
            
        if (TRACE_TAINTED_LEXING)
        {
            logVerifyResult(sql, verifyResultValue, verifyResult);
        }
        
        // Nothing to report if the syntax was not mutated.
        if (verifyResultValue.isSafe())
        {
            return null;
        }

        // Extract the tainted value.
        String taintedParam = sql.substring(taintStartIndex, taintEndIndex);

        return new TaintedParamInfo(taintedParam, TaintBackend.getTaintData(sql));
    }

      
    /**
     * This method returns the CharChecker used when skipWhitespace() is invoked. 
     * By default it delegates to the WHITESPACE_CHECKER, but classes can overwrite
     * this method to change this behavior.
     * 
     * @return The CharChecker used when searching for whitespace.
     */
    protected CharChecker getWhiteSpaceChecker()
    {
        return WHITESPACE_CHECKER;
    }
    
    /**
     * This method skips past any whitespace in the SQL query starting at the given position.
     * It returns the index of the first non-whitespace character found in the range [start, end).
     * 
     * @param sql The SQL query to search.
     * @param start The first index at which the search occurs (inclusive).
     * @param end The last index at which the search occurrs (exclusive).
     * @return the index of the first non-whitespace character; or it returns {@code end} if no
     * non-whitespace character can be found.
     */
    protected final int skipWhitespace(String sql, int start, int end)
    {
        // Overriding getWhiteSpaceChecker changes what counts as whitespace both between tokens
        // and in the underflow check.
        return skip(sql, start, end, getWhiteSpaceChecker());
    }


    /**
     * This method skips past any decimal digits in the SQL query starting at the given position.
     * It returns the index of the first non-digit-character found in the range [start, end).
     * 
     * @param sql The SQL query to search.
     * @param start The first index at which the search occurs (inclusive).
     * @param end The last index at which the search occurs (exclusive).
     * @return the index of the first non-digit character; or it returns {@code end} if no
     * non-digit character can be found.
     */
    protected final int skipDigits(String sql, int start, int end)
    {
        return skip(sql, start, end, DIGIT_CHECKER);
    }


    /**
     * This method verifies the next token found in the string and returns the index of the
     * next prospective token.
     * 
     * @param lastToken The last token received from identifyToken().
     * @param sql The SQL query to parse.
     * @param pos The pos of the last identified token.
     * @return The index of the first character after the current token, or a negative
     * value whose magnitude is the error index if a lexical error is found.
     */
    protected abstract int verifyNextToken(T lastToken, String sql, int pos);


    /**
     * This method skips past all characters matched by the checker.
     * 
     * @param sql The SQL query being parsed.
     * @param pos The starting position of the search.
     * @param end The end of the search (exclusive).
     * @param filter The checker that the skipped characters match.
     * @return The index of the first character not matched, or {@code end}.
     */
    private final int skip(String sql, int pos, final int end, final CharChecker filter)
    {
        // The loop stops at end, so callers always get a value in [pos, end].
        for (; pos < end && filter.matches(sql.charAt(pos)); pos++)
        {
            // All of the work above is done by the condition.
        }

        return pos;
    }


    /**
     * This method returns whether the text at the given index qualifies as a comment.
     * 
     * @param token The current token.
     * @param sql The SQL query being parsed.
     * @param taintedPartIndex The index to check.
     * @return true if a comment is found there; otherwise false.
     */
    protected abstract boolean isComment(T token, String sql, int taintedPartIndex);


    /**
     * This method returns the token associated to invalid text.
     *   
     * @return The unknown token.
     */
    protected abstract T getUnknownToken();


    /**
     * This method returns the token associated to a delimiter of length one.
     * 
     * @return The length one delimiter token.
     */
    protected abstract T getLengthOneDelimiterToken();


    /**
     * This method verifies that the tainted characters found in the query are not
     * mutating the syntax of the string to alter its meaning or change its semantics.  
     * 
     * The method examines the characters of the query, verifying several
     * particular points:
     * 
     * First, it calls identifyNextToken() to ensure that there are no lexical errors.
     * Second, it calls verifyNextToken() to ensure that there are no token-specific lexical errors.
     * Third, it checks for comments that cut off the part of the query after the tainted value.
     * Fourth, it checks for consecutive tainted tokens that indicate a syntax overflow.
     * 
     * @param sql The SQL query being verified.
     * @param stmtType The type of the query being lexed.
     * @param taintStartIndex The starting taint index.
     * @param taintEndIndex The ending taint index.
     * @return failure information if verification failure occurs; otherwise, returns null.
     */
    public final SyntaxVerificationFailure verifyChars(String sql, QueryType stmtType,
        int taintStartIndex, int taintEndIndex)
    {
        // This stays null unless one of the tainted-token checks below finds a failure; lexical
        // errors return at once instead.
        SyntaxVerificationFailure verificationFailure = null;
        // This holds the last tainted token and is cleared by any untainted non-comment token, so
        // overflow needs two tainted tokens with only comments between them.
        T previousToken = null;

        // For every token we are going to verify that none of them has been mutated by the 
        // substitution of the parameter in there.
        for (int pos = 0, next = 0, end = sql.length(); pos < end; pos = next)
        {            
            // Skip past any whitespace before the next token.
            pos = skipWhitespace(sql, pos, end);

            // It's okay if the string ends with whitespace.
            if (pos == end)
            {
                break;
            }
                        
            T currentToken = identifyNextToken(sql, pos);
            boolean tokenIsUnknown = currentToken.isUnknownToken();

            if (tokenIsUnknown)
            {
                // JDBC placeholders are tried only after the vendor lexer fails, so the vendor's
                // own tokens take precedence.
                currentToken = identifyNextJdbcToken(sql, stmtType, pos);
                tokenIsUnknown = currentToken.isUnknownToken();
                
                if (tokenIsUnknown)
                {
                    // A lexical error occured trying to identify the token.
                    return abort(SyntaxVerificationResult.LEXICAL_ERROR, pos, currentToken, sql,
                        pos, taintEndIndex);
                }
            }

            // Verify the token and find where it ends.
            next = verifyNextToken(currentToken, sql, pos);
            if (next < 0)
            {
                // A negative result encodes the error index, so -7 means index 7; an error at
                // index 0 cannot be encoded this way.
                int errorIndex = next * -1;
                
                // Represents an illegal token of some kind.
                return abort(SyntaxVerificationResult.LEXICAL_ERROR, errorIndex, currentToken, sql,
                    pos, errorIndex);
            }
            
            // If the current token encapsulates tainted data, does it do so in a way that is 
            // semantically distinct from its trusted form?  Lets find out....
            boolean mutationProbable = isNextTokenTaintedSyntax(currentToken, pos, next,
                taintStartIndex, taintEndIndex);
            if (mutationProbable)
            {
                // Underflow is checked before overflow, so a tainted comment is reported as
                // underflow even when it follows another tainted token.
                verificationFailure = checkForSyntaxUnderflow(currentToken, sql, pos, next,
                    taintStartIndex, taintEndIndex);
                if (verificationFailure != null)
                {
                    break;
                }
    
                // A second tainted token following the previous one means the syntax
                // overflowed.  Note that the `previousToken` is only non-null in this case.
                verificationFailure = checkForSyntaxOverflow(previousToken, currentToken, sql, pos,
                    next);
                if (verificationFailure != null)
                {
                    break;
                }
                
                // Only tainted tokens are remembered here.
                previousToken = currentToken;
            }
            else
            {
                // We hit something that is not evidence of SQLi.  The previous tainted token
                // is forgotten, unless the current token is a comment.
                if ((previousToken != null)
                    && !currentToken.isComment())
                {
                    previousToken = null;
                }
            }            
        }
               
        return verificationFailure;
    }


    /**
     * This method returns the next JDBC token. 
     * 
     * @param sql The SQL statement that this token is part of.
     * @param stmtType The type of the query being lexed.
     * @param pos The starting index for the token.
     * @return The next JDBC Token.
     */
    private T identifyNextJdbcToken(String sql, QueryType stmtType, int pos)
    {
        switch (stmtType)
        {
            case PREPARED_STATEMENT:
                return identifyPreparedStatementToken(sql, pos);


            case CALLABLE_STATEMENT:
                return identifyCallableStatementToken(sql, pos);


            default:
                return getUnknownToken();
        }
    }


    /**
     * This method identifies a token as a parameter delimiter in sql prepared statements.
     * 
     * @param sql The SQL statement that this token is part of.
     * @param pos The starting index for the token.
     * @return Delimiter token of length one, or the unknown token.
     */
    private T identifyPreparedStatementToken(String sql, int pos)
    {
        int delimLength = DELIMITERS_FOR_PREPARED_STATEMENTS.getLongestPrefixLength(sql, pos);   
        // A length of 1 means the character at pos is "?"; a length of 0 means no delimiter begins
        // here.
        if (delimLength == 1)
        {
            return getLengthOneDelimiterToken();
        }
        
        return getUnknownToken();
    }
    

    /**
     * This method identifies a token as a delimiter token in callable statements. The 
     * delimiters are '?','{' or '}'.
     *  
     * @param sql The SQL statement that this token is part of.
     * @param pos The starting index for the token.
     * @return Delimiter token of length one, or the unknown token.
     */
    private T identifyCallableStatementToken(String sql, int pos)
    {
        int delimLength = DELIMITERS_FOR_CALLABLE_STATEMENTS.getLongestPrefixLength(sql, pos);
        
        // Any of "?", "{" or "}" gives length 1, and all three map to the same delimiter token.
        if (delimLength == 1)
        {
            return getLengthOneDelimiterToken();
        }
            
        return getUnknownToken();
    }
    
    
    /**
     * This method returns the next token identified by parsing.
     * 
     * @param sql The SQL query being parsed.
     * @param pos The starting index for the token.
     * @return The next token, or the unknown token if it cannot be identified. 
     */
    protected abstract T identifyNextToken(String sql, int pos);


    /**
     * This method reports a syntax overflow if a tainted token directly follows another one. 
     * 
     * @param previousToken The previous tainted token, or null.
     * @param currentToken The token identified by identifyNextToken()
     * @param sql The SQL query being parsed. 
     * @param pos The starting index for the token.
     * @param next The index after the token.
     * @return The failure if the syntax overflow occurs; otherwise, returns null.
     */
    private final SyntaxVerificationFailure checkForSyntaxOverflow(Token previousToken, 
        Token currentToken, String sql, int pos, int next)
    {
        // The caller passes a non-null previous token only when it was also tainted, so any
        // non-null value here means overflow.
        if (previousToken != null)
        {
            return abort(SyntaxVerificationResult.SYNTAX_OVERFLOW, pos, currentToken, sql, pos,
                next);
        }
        
        return null;
    }


    /**
     * This method verifies that comment tokens are not used to block out text that appears
     * after the tainted part of the query. 
     * 
     * @param currentToken A token object 
     * @param sql The SQL query to parse.
     * @param currentTokenStartIndex The beginning of the starting token.
     * @param currentTokenEndIndex The ending index of the token.
     * @param taintStartIndex The start of the tainted range.
     * @param taintEndIndex The end of the tainted range.
     * @return The failure if syntax underflow occurs; otherwise, returns null.
     */
    private SyntaxVerificationFailure checkForSyntaxUnderflow(T currentToken, String sql, 
        int currentTokenStartIndex, int currentTokenEndIndex, int taintStartIndex,
        int taintEndIndex)
    {
        if (currentToken.isComment())
        {            
            // The taint terminates a comment.
            if (currentTokenStartIndex < taintStartIndex)
            {
                return abort(SyntaxVerificationResult.SYNTAX_UNDERFLOW, currentTokenEndIndex - 1,
                    currentToken, sql, currentTokenStartIndex, currentTokenEndIndex);
            }
            
            // Something other than a comment follows the tainted range.
            int endIndex = sql.length();
            // Underflow is reported only if non-whitespace trusted text remains after the taint
            // that is not itself a comment; a tainted comment that ends the query, or one followed
            // by another comment, passes.
            int nonWhitespacePos = skipWhitespace(sql, taintEndIndex, endIndex);
            if ((nonWhitespacePos < endIndex) && !isComment(currentToken, sql, taintEndIndex))
            {
                return abort(SyntaxVerificationResult.SYNTAX_UNDERFLOW, nonWhitespacePos,
                    currentToken, sql, currentTokenStartIndex, currentTokenEndIndex);
            }
        }
        
        return null;
    }


    /**
     * This method determines whether the token contains tainted data in a way that may
     * mutate the syntax of the query.
     * 
     * @param currentToken The verified token.
     * @param tokenStartIndex The starting index for the current token.
     * @param tokenEndIndex The ending index returned after verifying the next token.
     * @param taintStartIndex The starting index for the tainted range.
     * @param taintEndIndex The ending index for the tainted range.
     * @return true if the taint data is a threat; otherwise, returns false.
     */
    private final boolean isNextTokenTaintedSyntax(T currentToken, int tokenStartIndex,
        int tokenEndIndex, int taintStartIndex, int taintEndIndex)
    {
        // The tainted data needs to safely encoded by the token inside of which
        // it exists.  The most common example is when the tainted data is encoded as
        // a string literal surrounded by string delimiters.
        // 
        // If this is not true, then the tainted data should considered a threat.

        if (isTokenOutsideTaintedRange(currentToken, tokenStartIndex, tokenEndIndex,
            taintStartIndex, taintEndIndex))
        {
            return false;
        }

        if (isTokenAroundTaintedRange(currentToken, tokenStartIndex, tokenEndIndex,
            taintStartIndex, taintEndIndex))
        {
            return false;
        }
        
        if (isTokenInsideTaintedRange(currentToken, tokenStartIndex, tokenEndIndex,
            taintStartIndex, taintEndIndex))
        {
            // Comments inside the range boundary do not count.
            return !currentToken.isComment();
        }
        
        return true;
    }
    
    
    /**
     * This method determines if the token lies outside the tainted range.  A token that only
     * touches the range counts as outside unless it is of an unquoted token type.
     * 
     * @param currentToken The current spawned token.
     * @param tokenStartIndex The index of the beginning of the token.
     * @param tokenEndIndex The ending index returned after verifying the next token.
     * @param taintStartIndex The beginning of the taint range.
     * @param taintEndIndex The end of the taint range.
     * @return true if the token is outside the tainted range; otherwise, returns false.
     */
    private final boolean isTokenOutsideTaintedRange(Token currentToken, int tokenStartIndex,
        int tokenEndIndex, int taintStartIndex, int taintEndIndex)
    {
        // Indices are half-open, so strict inequality here still leaves the touching case for the
        // check below.
        if ((tokenEndIndex < taintStartIndex) || (tokenStartIndex > taintEndIndex))
        {
            return true;
        }
        // For example, identifier "abc" at [10,13] with taint starting at 13 makes the taint part
        // of the identifier, while a quoted literal there would not.
        if ((tokenEndIndex == taintStartIndex) || (tokenStartIndex == taintEndIndex))
        {
            // An unquoted token touching the range could be extended by the tainted data.
            return !currentToken.isUnquotedTokenType();
        }
        
        return false;
    }


    /**
     * This method determines if the current token encloses the tainted range at the beginning
     * and the end of the token.
     * 
     * @param taintedPartToken The current spawned token.
     * @param tokenStartIndex The index of the beginning of the token.
     * @param tokenEndIndex The ending index returned after verifying the next token.
     * @param taintStartIndex The beginning of the taint range.
     * @param taintEndIndex The end of the taint range.
     * @return true if the token encloses the tainted range at the beginning and the end of 
     * the current token; otherwise, returns false.
     */
    private final boolean isTokenAroundTaintedRange(Token taintedPartToken, int tokenStartIndex,
        int tokenEndIndex, int taintStartIndex, int taintEndIndex)
    {
        // The token must start strictly before and end strictly after the taint, so a string
        // literal's quotes must be trusted characters.
        if ((tokenStartIndex < taintStartIndex) && (tokenEndIndex > taintEndIndex))
        {
            if (!taintedPartToken.isComment())
            {
                return true;
            }

            // A comment must extend more than one character beyond the range on each side
            // to count as enclosing it.
            if (((tokenStartIndex + 1) < taintStartIndex) && (tokenEndIndex > (taintEndIndex + 1)))
            {
                return true;
            }
        }
        
        return false;
    }


    /**
     * This method determines if the current token lies inside the tainted range.
     * 
     * @param taintedPartToken The current spawned token.
     * @param tokenStartIndex The index of the beginning of the token.
     * @param tokenEndIndex The ending index returned after verifying the next token.
     * @param taintStartIndex The beginning of the taint range.
     * @param taintEndIndex The end of the taint range.
     * @return true if the token lies inside the tainted range; otherwise, returns false.
     */
    private final boolean isTokenInsideTaintedRange(Token taintedPartToken, int tokenStartIndex,
        int tokenEndIndex, int taintStartIndex, int taintEndIndex)
    {
        // A token wholly made of tainted characters is a threat unless it is a comment, which
        // isNextTokenTaintedSyntax excuses.
        if ((tokenStartIndex >= taintStartIndex) && (tokenEndIndex <= taintEndIndex))
        {
            return true;
        }
        
        return false;
    }
    

    /**
     * This method creates the verification failure, with a description of the token
     * when tracing is enabled. 
     * 
     */
    private final SyntaxVerificationFailure abort(SyntaxVerificationResult result, int errorIndex,
        Token finalToken, String sql, int tokenStartIndex, int tokenEndIndex)
    {
        String message = null;
        if (TRACE_TAINTED_LEXING)
        {
            if (finalToken != null)
            {
                message = finalToken.toString();
                // The bounds are checked so that building a trace message can never throw.
                if ((sql != null) && (tokenStartIndex >= 0) && (tokenEndIndex >= tokenStartIndex)
                    && (tokenEndIndex <= sql.length()))
                {
                    StringBuilder messageBuilder = new StringBuilder(tokenEndIndex - tokenStartIndex
                        + message.length() + 3);
                    messageBuilder.append(message).append(" \"");
                    messageBuilder.append(sql, tokenStartIndex, tokenEndIndex);
                    messageBuilder.append('"');
                    
                    message = messageBuilder.toString();
                }
            }
            else
            {
                // Callers in this class always pass a non-null token, so this branch does not run
                // from here.
                message = sql.substring(tokenStartIndex, tokenEndIndex);
            }
        }
        
        return abort(result, errorIndex, message);
    }
    
    
    /**
     * This method retrieves an instance of the NumericStateVerifier.
     * 
     * @return The NumericStateVerifier to use.
     */
    protected abstract NumericStateVerifier getNumericVerifier();

}
