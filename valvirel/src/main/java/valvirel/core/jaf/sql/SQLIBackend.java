package valvirel.core.jaf.sql;

import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrActionWithAttribute;
import renlera.api.sql.ArmrSql;
import renlera.java.ArmrPrimitives;

import drlvm.unsafe.Inaccessible;

import java.util.EnumMap;
import java.util.EnumSet;

import valvirel.core.access.SQLExceptionAccess;
import valvirel.core.armr.sqli.SqlRuleStorage;
import valvirel.core.cache.FixedSizeCache;
import valvirel.core.config.BuildInfo;
import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.jaf.UncatchableThrowable;
import valvirel.core.logging.CefSeverity;
import valvirel.core.tainting.TaintBackend;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.TaintingUtils;
import valvirel.core.utils.ThrowableUtils;

/**
 * The SQLI backend coordinates between the various helper classes and ensures the
 * correct application of the behavior specified in the SQLi rules.
 * 
 * This class has a public interface with cut-down functionality so that all interactions
 * happen through this class.
 */
@Inaccessible
public class SQLIBackend
{
    /**
     * Whether an UncatchableThrowable may be thrown when an SQLi attempt is handled.
     */
    public static final boolean IS_UNCATCHABLE_THROWABLE_ENABLED =
        !Flag.getBoolean("oceanic.DisableHiddenExceptions");


    /**
     * The SQLException message used when an SQLI attempt is detected.
     */
    private static final String EXCEPTION_MESSAGE =
        "Attempted to execute a query with one or more bad parameters."; 

    /**
     * The log-category used during SQLI logging.
     */
    private static final LogCategory LOG_CATEGORY = LogCategory.SECURITY; 


    /**
     * This map keeps track of which Statements have been tainted, and it links them
     * to the java.lang.String containing the tainted SQL query that they were meant
     * to execute.  The use of a weak map ensures that we don't keep references around that 
     * would cause a memory leak since the java.sql.Statement class has a manual close method.
     */
    private static final WeakMapOfStatementQueries STATEMENT_TAINTED_QUERIES =
        new WeakMapOfStatementQueries(); 

    /**
     * This weak map allows us to link a java.sql.Connection object with the name of the
     * corresponding database vendor.  The use of a weak map prevents memory leaks since 
     * the java.sql.Connection class has a manual close method.
     */
    private static final WeakMapOfConnectionDatabaseVendors CONNECTION_PRODUCT_NAMES =
        new WeakMapOfConnectionDatabaseVendors();

    /**
     * This is the maximum number of database connection strings with an unknown database
     * vendor that Oceanic will keep track of.
     */
    private static final int MAX_URLS_IN_CACHE = 32;

    /**
     * This cache keeps track of the database connection strings with an unknown 
     * database vendor.  It makes sure we do not emit the log message more
     * than once for the same database URL.
     */
    private static final FixedSizeCache<String> DATABASE_URLS_WITH_UNKNOWN_DATABASE_VENDOR = 
        new FixedSizeCache<String>(MAX_URLS_IN_CACHE);

    /**
     * Our debugging flag.
     */
    private static final boolean DEBUG = BuildInfo.isDebugBuild();

    /**
     * This field keeps track of SQLi payload sequence that we question, but decide to allow.  
     * If a syntax mutation contains one of the whitelisted payloads, we don't consider 
     * it to be a real attack.
     */
    private static final String[] ALLOWED_SQLI_PAYLOAD_SEQUENCES =
        Flag.getArrayValue("oceanic.AllowSQLiPayloads");


    /**
     * This field keeps track of the SQLSyntaxVerifier for each database vendor.  The verifier 
     * is needed to detect an SQLi attempt, so we need to know which vendor we are dealing with
     * in order to detect mutations.  Thus we need a mapping from vendors to verfiers.
     */
    private final EnumMap<DatabaseVendor, SQLSyntaxVerifier<?>> verifiers;

    /**
     * This field stores the implementation used to store the SQLi rules and use them to log events.
     */
    private final SqlRuleStorage sqlRulesStorage;


    /**
     * The master constructor for the SQLISubsystem.
     * 
     * @param verifiersMap This creates the mapping between the vendors and the verifiers.
     * @param sqlRulesStorage This stores the SQLi rules and logs executions.
     */
    public SQLIBackend(final EnumMap<DatabaseVendor, SQLSyntaxVerifier<?>> verifiersMap,
        final SqlRuleStorage sqlRulesStorage)
    {
        // The map is stored as given, not copied, and getSQLSyntaxVerifier later adds fallback
        // verifiers to it, so the caller's map grows with every new vendor met.
        this.verifiers = verifiersMap;

        this.sqlRulesStorage = sqlRulesStorage;        
    }


    /**
     * This method is the master entry point into the SQLI module.  It checks to 
     * make sure our rule is active and delegates to the various helper classes to do an 
     * actual analysis of the query to see if it is an SQLi attempt.
     * 
     * @param queryType The JAF-type to be used to help parse the query.
     * @param sql The String containing the tainted SQL query.
     * @param jdbcConn The java.sql.Connection that we are using to execute the tainted SQL.
     * @throws Exception We can throw an SQLException for a bad parameter.  It's also 
     * possible to throw an UncatchableThrowable.
     */
    public void verifySyntaxMutation(QueryType queryType, String sql, Object jdbcConn)
        throws Exception
    {
        // Make sure we have a rule for this.
        ArmrSql sqlRule = this.sqlRulesStorage.getSuccessfulAttemptRule();
        // With no successful-attempt rule configured, no query is checked at all.
        if (sqlRule == null)
        {
            return;
        }
        
        // Find out what the sources are for this particular rule.
        EnumSet<TaintSource> taintSources =
            this.sqlRulesStorage.createTaintSources(sqlRule.getDataInputs()); 

        // Pass-through is tried before any lexing, so a query whose every character comes from the
        // rule's sources skips both verification and logging.
        if (fullQueryPassThroughEnabled(sqlRule))
        {
            TaintData[] taintData = TaintBackend.getTaintData(sql);
            boolean allowBasedOnSource = TaintData.checkFullyTainted(taintData, taintSources);
            if (allowBasedOnSource)
            {
                return;
            }
        }

        // With autodetection on, this is null until cacheDatabaseProductName has stored a vendor
        // for this connection.
        SQLSyntaxVerifier<?> syntaxVerifier = getSQLSyntaxVerifier(sqlRule, jdbcConn); 
        if (syntaxVerifier == null)
        {
            // A query that cannot be verified is logged and let through rather than blocked.
            VMLog.warn(LOG_CATEGORY, "It was not possible to verify the SQL query executed on " +
                "the connection: " + jdbcConn);
            return;
        }

        // Only the first tainted range that mutates the syntax is reported; later ranges are not
        // examined.
        TaintedParamInfo taintedParam = syntaxVerifier.verifyStatement(sql, queryType, taintSources);
        if (taintedParam != null)
        {
            // Before we throw an exception, check if the payload is whitelisted.
            String[] allowedPayloads = getAllowedSqliPayloadSequences();
            // A whitelisted payload falls through to the debug trace below, just as a query with
            // no mutation does.
            if (!isWhiteListedPayload(allowedPayloads, taintedParam.getTaintedParam()))
            {
                this.sqlRulesStorage.logSuccessfulAttemptEvent(taintedParam,
                    syntaxVerifier.getDatabaseVendor());

                // Under any action other than PROTECT the attempt is only logged and the query
                // proceeds.
                if (sqlRule.getAction().getActionType() == ArmrActionType.PROTECT)
                {
                    // This call always throws, so the return below is reached only for non-PROTECT
                    // actions.
                    applyActionForSyntaxMutation(sqlRule, sql);
                }
                return;
            }
        }

        if (BuildInfo.isDebugBuild())
        {
            debugTaintedQuery("No SQLi detected in tainted query", sql);
        }
    }


    /**
     * This method is used to apply the appropriate action after an SQL 
     * injection attempt has been detected.
     * 
     * @param sqlRule The SQLi rule being checked if it conflicts with the query. 
     * @param sql The String containing the tainted SQL query executed. 
     * @throws Exception Attack detected.
     */
    protected void applyActionForSyntaxMutation(final ArmrSql sqlRule, final String sql)
        throws Exception 
    {
        // This debug line is written before either throw below.
        if (BuildInfo.isDebugBuild())
        {
            debugTaintedQuery("SQLi detected in tainted query", sql);
        }
        
        // Throw an UncatchableThrowable if the rule's action carries an attribute.
        if (IS_UNCATCHABLE_THROWABLE_ENABLED &&
            sqlRule.getAction() instanceof ArmrActionWithAttribute)
        {
            // Force an UncatchableThrowable to be thrown.
            ThrowableUtils.rethrowAsUncheckedException(new UncatchableThrowable(sqlRule));
        }      

        // Throw an SQLException in this case.
        throw SQLExceptionAccess.get().newSQLException(
            SQLIBackend.EXCEPTION_MESSAGE);
    }


    /**
     * This method checks whether the payload found is allowed or not.
     * 
     * @param whitelistedPayloads The allowed payload sequences.
     * @param payload The tainted payload found in the query.
     * @return Whether the payload is allowed by the user or not.
     */
    private static boolean isWhiteListedPayload(final String[] whitelistedPayloads,
        final String payload)
    {
        // An empty whitelist returns here, so the payload is never dereferenced in that case.
        if (whitelistedPayloads.length == 0)
        {
            return false;
        }

        // The match is by substring: a whitelist entry of "or" allows any payload containing "or",
        // for example "1 or 1=1".
        for (String whitelistedPayload : whitelistedPayloads)
        {
            // The payload is the exact tainted substring of the query; a null payload would throw
            // here.
            if (payload.contains(whitelistedPayload))
            {
                if (DEBUG)
                {
                    VMLog.debug(LogCategory.SQLI, "Payload whitelisted: " + payload + 
                        "(whitelist: " + whitelistedPayload + ")");
                }
                return true;
            }
        }
        return false;
    }


    /**
     * This method determines whether an automatic database vendor detection should be performed. 
     * 
     * @return Whether the the database type needs to be detected.
     */
    public boolean isDatabaseVendorAutodetectionOn()
    {
        // With no successful-attempt rule this returns false, since the static overload checks for
        // null.
        return isDatabaseVendorAutodetectionOn(this.sqlRulesStorage.getSuccessfulAttemptRule());
    }


    /**
     * This method verifies whether the error was caused by an invalid SQL query.  In such cases,
     * it logs the invalid query.  Depending on the SQLi filter action, it may escalate it by 
     * throwing an UncatchableThrowable.
     * 
     * @param errorCode The SQL error-code.
     * @param jdbcConn The object that was used to execute the tainted SQL.
     */
    public void verifyForInvalidSQLQuery(int errorCode, Object jdbcConn)
    {
        // Lets make sure that we have a valid SQL query, else it is ignored.
        String sql = retrieveTaintedSQL(jdbcConn);
        // A statement with no stored tainted SQL yields null, which the overload ignores.
        verifyForInvalidSQLQuery(sql, errorCode);
    }


    /**
     * This method verifies whether the error was caused by an invalid SQL query.  In such cases,
     * it logs the invalid query. Depending on the SQLi filter action, it may escalate it by 
     * throwing an UncatchableThrowable.
     * 
     * @param sql The String containing the tainted SQL query executed.
     * @param errorCode The SQL error-code.
     */
    public void verifyForInvalidSQLQuery(String sql, int errorCode)
    {
        // Null means the statement never ran tainted SQL, so the error is not ours to report.
        if (sql == null)
        {
            return;
        }

        ArmrSql sqlRule = this.sqlRulesStorage.getFailedAttemptRule();
        if (sqlRule == null)
        {
            return;
        }
        
        // The failed attempt is logged before any escalation, so it is recorded even when the
        // throw follows.
        this.sqlRulesStorage.logFailedAttemptEvent(sql, errorCode);

        // Throw an UncatchableThrowable if we need to.
        if (IS_UNCATCHABLE_THROWABLE_ENABLED &&
            sqlRule.getAction().getActionType() == ArmrActionType.PROTECT)
        {
            // Escalation here needs PROTECT, unlike applyActionForSyntaxMutation, which requires
            // an action carrying an attribute.
            ThrowableUtils.rethrowAsUncheckedException(new UncatchableThrowable(sqlRule));
        }
    }

    /**
     * This method links a tainted SQL query with the java.sql.Statement that executes it so we
     * can determine whether a tainted SQL query caused an error. 
     * 
     * @param statement The java.sql.Statement that executes the tainted SQL.
     * @param sql The String containing the tainted SQL query.
     */
    public void storeTaintedSQL(Object statement, String sql)
    {
        // A later put for the same statement replaces the earlier query, so only the last tainted
        // query is kept.
        STATEMENT_TAINTED_QUERIES.put(statement, sql);
    }


    /**
     * This method retrieves the tainted SQL query that corresponds to the java.sql.Statement.
     *
     * @param statement The java.sql.Statement that we are using to execute the tainted SQL.
     * @return The String containing the tainted SQL query.
     */
    public String retrieveTaintedSQL(Object statement)
    {
        return STATEMENT_TAINTED_QUERIES.get(statement);
    }


    /**
     * This method allows us to cache the database vendor for a given java.sql.Connection
     * so that we don't have to execute the database product name lookup for every query.
     * 
     * @param conn The java.sql.Connection that we are caching.
     * @param databaseVendor The databaseVendor.
     */
    public void cacheDatabaseProductName(Object conn, DatabaseVendor databaseVendor)
    {
        // A null vendor is never cached, so later lookups for this connection still report the
        // vendor as unknown.
        if (databaseVendor == null)
        {
            return;
        }
        
        CONNECTION_PRODUCT_NAMES.put(conn, databaseVendor);
    }


    /**
     * This method allows us retrieve a previously cached database vendor for a given 
     * java.sql.Connection.  If its not in the cache, then we return a null.
     * 
     * @param jdbcCon The java.sql.Connection that we are retrieving.
     * @return DatabaseVendor
     */
    private DatabaseVendor retrieveDatabaseVendor(Object jdbcCon)
    {
        // The result is null when the vendor was never cached or the connection has since been
        // collected.
        return CONNECTION_PRODUCT_NAMES.get(jdbcCon);
    }


    /**
     * This method determines whether a database vendor is cached for the connection.
     * 
     * @param jdbcConn The java.sql.Connection to look up.
     * @return true if the database vendor is known; otherwise false.
     */
    public boolean isDatabaseVendorKnown(Object jdbcConn)
    {
        // True only after cacheDatabaseProductName has stored a non-null vendor for this
        // connection.
        return retrieveDatabaseVendor(jdbcConn) != null;
    }


    /**
     * This method is used to cache a java.sql.Connection's database
     * URL so that we don't log an unknown database product name warning 
     * for every single query.
     * 
     * @param jdbcUrl The database URL that we want to cache. 
     * @return true if the java.sql.Connection's URL is not in the cache; otherwise false.
     */
    private boolean cacheDBConnectionURL(String jdbcUrl)
    {
        // The cache is shared between threads.
        synchronized(DATABASE_URLS_WITH_UNKNOWN_DATABASE_VENDOR)
        {
            // The result is false when the URL is already present, which suppresses a repeated
            // warning; with 32 slots, older URLs may be evicted and logged again.
            return DATABASE_URLS_WITH_UNKNOWN_DATABASE_VENDOR.add(jdbcUrl);
        }
    }

    /**
     * This method logs a warning when a rule is to be executed for an unknown vendor.
     * 
     * @param connectionURL The database URL that we want to cache.
     * @param databaseType The string representation of the unknown database vendor.
     *  
     */
    public void logUnknownDatabaseVendor(String connectionURL, String databaseType)
    {
        // The warning is tied to the successful-attempt rule, so with no such rule nothing is
        // logged.
        ArmrSql sqlRule = this.sqlRulesStorage.getSuccessfulAttemptRule();
        if (sqlRule == null)
        {
            return;
        }

        // The URL is recorded even when the vendor stays unknown; only the first sighting within
        // the cache window is logged.
        if (!cacheDBConnectionURL(connectionURL) )
        {
            return;
        }

        this.sqlRulesStorage.getLogger().logRuleExecutionFailure(sqlRule,
            getUnknownDatabaseVendorLogMessage(databaseType), CefSeverity.MEDIUM);
    }


    /**
     * This method returns the message for an unknown database vendor.
     * 
     * @param databaseType The string representation of the unknown database vendor.
     * @return The message to be logged.
     */
    private String getUnknownDatabaseVendorLogMessage(String databaseType)
    {
        // Double quotes are escaped so the vendor name cannot break out of a quoted field in the
        // log line; a null databaseType would throw here.
        return "Unsupported database type " + databaseType.replace("\"", "\\\"");
    }



    /**
     * This method retrieves the SQLSyntaxVerifier that is to be used to
     * analyze the potential SQL query.  It handles the case of automatic
     * vendor detection.
     * 
     * @param sqlRule The SQLi rule being handled.
     * @param jdbcConn The jdbcConn that we are using to execute the tainted SQL.
     * @return The verifier to use.
     */
    private SQLSyntaxVerifier<?> getSQLSyntaxVerifier(ArmrSql sqlRule, Object jdbcConn) 
    {
        // An "any" vendor depends on the per-connection cache; otherwise the vendor named in the
        // rule is used for every connection.
        if (isDatabaseVendorAutodetectionOn(sqlRule))
        {
            return getSQLSyntaxVerifier(retrieveDatabaseVendor(jdbcConn));
        }
        
        // How fromParameter handles an unrecognized name decides whether this returns null.
        return getSQLSyntaxVerifier(DatabaseVendor.fromParameter(sqlRule.getVendor().
            getName().toString()));
    }

    /**
     * This method retrieves an SQLSyntaxVerifier for the specified Database vendor.
     * If one is not found in the map, we create one. 
     *
     * @param databaseVendor The DatabaseVendor.
     * @return The SQLSyntaxVerifier corresponding to the DatabaseVendor. May be null.
     */
    private SQLSyntaxVerifier<?> getSQLSyntaxVerifier(DatabaseVendor databaseVendor)
    {
        // A null vendor yields null, which the caller logs as an unverifiable query.
        if (databaseVendor == null)
        {
            return null;
        }
        
        // Verifiers in the map are reused for every query of that vendor.
        SQLSyntaxVerifier<?> verifier = this.verifiers.get(databaseVendor);
        if (verifier == null)
        {
            // This is the fall-back: create a verifier with no settings and remember it.
            verifier = SQLSyntaxVerifier.SyntaxVerifierFactory.getSyntaxVerifier(databaseVendor, 
                new String[0]);
            // The map is not synchronized, so concurrent callers may race on this put.
            this.verifiers.put(databaseVendor, verifier);
        }
        
        return verifier;
    }


    /**
     * This method indicates whether autodetection is needed. A vendor name of "any" means
     * that the database vendor is autodetected.
     *
     * @param rule The ArmrRule being checked.
     * @return Whether autodetection should be performed.
     */
    private static boolean isDatabaseVendorAutodetectionOn(ArmrSql rule)
    {
        // The comparison is case-sensitive, so only lower-case "any" turns autodetection on.
        return rule != null && "any".equals(rule.getVendor().getName().toString());
    }


    /**
     * This method determines whether the entire query should pass through on the condition
     * that it is fully tainted.
     * 
     * @param rule The ArmrRule being checked. 
     * @return Whether to send the query through.
     */
    private static boolean fullQueryPassThroughEnabled(ArmrSql rule)
    {
        // The caller has already null-checked the rule, so it is dereferenced here directly.
        return ArmrPrimitives.toJavaBoolean(rule.getSqlInjectionType().shouldPermitQueryProvided());
    }

 
    /**
     * This method logs a message with the tainted SQL query so that we can study the taint
     * annotations.
     * 
     * @param msg The message to log first.
     * @param sql The SQL query to log if it is tainted.
     */
    private static void debugTaintedQuery(String msg, String sql)
    {
        // Untainted queries are skipped, so the trace shows only the queries that carry marked
        // input.
        if (!TaintBackend.isTainted(sql))
        {
            return;
        }
        
        VMLog.info(LogCategory.SQLI, msg, true);
        VMLog.info(LogCategory.SQLI, sql);
        // This line prints the taint markers that line up under the query printed just above.
        VMLog.info(LogCategory.SQLI, TaintingUtils.createTaintedStringMarkers(sql));
    }


    /**
     * This method returns the SQL injection allowed payload sequence list
     * that was provided by the user.
     * 
     * @return The allowed payload sequences.
     */
    protected String[] getAllowedSqliPayloadSequences()
    {
        // This returns the shared array itself, not a copy; subclasses may override it to supply
        // their own list.
        return ALLOWED_SQLI_PAYLOAD_SEQUENCES;
    }
}
