/*
 * Wraps JDBC calls to watch SQL built from tainted strings and to mark data read back from the
 * database as tainted. Statement execute methods, prepareStatement and prepareCall check incoming
 * SQL with the TAINTER. Tainted SQL is verified by the SQL rule's backend before it reaches the
 * driver, inside an event from the shared EVENTS cache. Prepared variants store the tainted SQL
 * against the statement they create. Executions that fail with an SQLException report the driver's
 * error code to the backend. Getters on result sets, callable statements, CLOBs and SQLXML pass
 * results through the same TAINTER with the DATABASE source, and connections handed out by a
 * DataSource trigger database vendor detection.
 */
package valvirel.core.sql;

import renlera.api.core.ArmrRuleType;

import valvirel.core.access.CallableStatementAccess;
import valvirel.core.access.ClobAccess;
import valvirel.core.access.ConnectionAccess;
import valvirel.core.access.DataSourceAccess;
import valvirel.core.access.DatabaseMetaDataAccess;
import valvirel.core.access.NClobAccess;
import valvirel.core.access.PreparedStatementAccess;
import valvirel.core.access.ResultSetAccess;
import valvirel.core.access.SQLExceptionAccess;
import valvirel.core.access.SQLXMLAccess;
import valvirel.core.access.StatementAccess;
import valvirel.core.armr.ArmrRules;
import valvirel.core.armr.sqli.SqlRuleStorage;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.cache.ThreadEventCache;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.jaf.sql.DatabaseVendor;
import valvirel.core.jaf.sql.QueryType;
import valvirel.core.jaf.sql.SQLIBackend;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.Tainter;
import valvirel.core.utils.UnsafeUtils;

public class SQLTraps {
	/**
	 * Category for the single debug message written when the vendor lookup in
	 * checkDatabaseProductName fails.
	 */
	private final static LogCategory LOG_CATEGORY = LogCategory.SECURITY;

	/**
	 * Shared by both directions of the flow: isStringTainted decides whether incoming SQL needs
	 * verification, and setTainted marks values coming back from the database with the DATABASE
	 * source.
	 */
	private final static Tainter TAINTER = new Tainter(TaintSource.DATABASE);
	/**
	 * Each guarded path opens an event and ends it in a finally block. When startEvent returns
	 * null, that path skips verification and makes the plain JDBC call at the end of the method.
	 */
	private final static ThreadEventCache EVENTS = new ThreadEventCache();

	/**
	 * Runs before any taint check or rule lookup, so a null statement or connection fails with the
	 * same NullPointerException whether or not the SQL is tainted.
	 */
	private static void checkNull(Object o) {
		if (o == null) {
			throw new NullPointerException();
		}
	}

	/**
	 * Vendor detection runs first so the backend can have the connection's vendor before
	 * verifySyntaxMutation sees the query. Any exception from verification propagates to the
	 * caller, and since callers invoke this before the driver, a thrown exception means the query
	 * is never run.
	 */
	static void verifyQueryAndApplyAction(SqlRuleStorage rule, QueryType queryType, String sql, Object connection) throws Exception {
		checkDatabaseProductName(connection);

		rule.getBackend().verifySyntaxMutation(queryType, sql, connection);
	}

	/**
	 * Resolves the statement's own connection through StatementAccess and tags the query as
	 * QueryType.STATEMENT. The connection lookup happens on every call and may itself throw.
	 */
	static void verifyNonPreparedQueryAndApplyAction(SqlRuleStorage rule, String sql, Object statement) throws Exception {
		verifyQueryAndApplyAction(rule, QueryType.STATEMENT, sql, StatementAccess.get().getConnection(statement));
	}

	/**
	 * Passes a null URL so the URL is only read from metadata when the vendor turns out to be
	 * unknown.
	 */
	private static void checkDatabaseProductName(Object connection) {
		checkDatabaseProductName(connection, null);
	}

	/**
	 * Returns early when no SQL rule is loaded, when vendor autodetection is off, or when the
	 * backend already knows the connection's vendor. Otherwise it reads the product name from the
	 * connection metadata, maps it to a DatabaseVendor and hands the result to the backend. Every
	 * exception inside the lookup is caught and only logged at debug level, so detection failures
	 * never reach the caller of getConnection or a verified query.
	 */
	public static void checkDatabaseProductName(Object connection, String urlString) {
		SqlRuleStorage rule = (SqlRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.SQL);
		if (rule == null) {
			return;
		}

		SQLIBackend backend = rule.getBackend();
		if (!backend.isDatabaseVendorAutodetectionOn()) {
			return;
		}

		if (backend.isDatabaseVendorKnown(connection)) {
			return;
		}

		try {
			// Metadata is not read from a closed connection, and nothing is handed to the
			// backend's cache in that case.
			if (ConnectionAccess.get().isClosed(connection)) {
				return;
			}

			Object metaData = ConnectionAccess.get().getMetaData(connection);
			String productName = DatabaseMetaDataAccess.get().getDatabaseProductName(metaData);
			DatabaseVendor vendor = DatabaseVendor.fromProductName(productName);
			// The vendor is passed to the cache before the null check, so an unrecognised product
			// name is also recorded, as null.
			backend.cacheDatabaseProductName(connection, vendor);

			if (vendor == null) {
				// A URL supplied by the caller is used as is. The metadata URL is fetched only
				// when none was given and the vendor is unknown, which keeps the extra call off
				// the common path.
				if (urlString == null) {
					urlString = DatabaseMetaDataAccess.get().getURL(metaData);
				}

				backend.logUnknownDatabaseVendor(urlString, productName);
			}
		} catch (Exception ignored) {
			VMLog.debug(LOG_CATEGORY, "Failure while retrieving database product name");
		}
	}

	/**
	 * Vendor detection runs as soon as the DataSource hands out a connection. The connection
	 * itself is returned unchanged.
	 */
	public static Object getConnection(Object dataSource) throws Exception {
		Object connection = DataSourceAccess.get().getConnection(dataSource);
		checkDatabaseProductName(connection);
		return connection;
	}

	/**
	 * The credentials go straight to the DataSource and are not inspected. Detection then runs
	 * exactly as in the overload without credentials.
	 */
	public static Object getConnection(Object dataSource, String username, String password) throws Exception {
		Object connection = DataSourceAccess.get().getConnection(dataSource, username, password);
		checkDatabaseProductName(connection);
		return connection;
	}

	/**
	 * Verifies tainted SQL against the statement's connection before the batch entry is queued. No
	 * event is opened here and no driver error code is checked. If verification returns normally,
	 * the entry is added.
	 */
	public static void addBatch(Object statement, String sql) throws Exception {
		checkNull(statement);

		// Untainted SQL skips verification, as does a missing SQL rule, and both go straight to
		// queuing.
		if (TAINTER.isStringTainted(sql)) {
			SqlRuleStorage rule = (SqlRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.SQL);
			if (rule != null) {
				verifyNonPreparedQueryAndApplyAction(rule, sql, statement);
			}
		}

		StatementAccess.get().addBatch(statement, sql);
	}

	/**
	 * Sets the pattern for every Statement-level execute method below. The method checks for null,
	 * then for taint and for a rule, then opens an event, verifies, and runs the driver call. On
	 * an SQLException it reports the SQL and the driver error code, then rethrows. For example,
	 * with tainted SQL and a loaded rule but a null event, control drops to the final line and the
	 * SQL runs without verification.
	 */
	public static boolean execute(Object statement, String sql) throws Exception {
		checkNull(statement);

		if (TAINTER.isStringTainted(sql)) {
			SqlRuleStorage rule = (SqlRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.SQL);
			if (rule != null) {
				ThreadEvent event = EVENTS.startEvent();

				if (event != null) {
					try {
						verifyNonPreparedQueryAndApplyAction(rule, sql, statement);

						try {
							return StatementAccess.get().execute(statement, sql);
						} catch (Exception e) {
							// Only SQLExceptions are reported to the backend. Other exceptions
							// propagate without it seeing them, and in both cases the original
							// exception is rethrown unchanged.
							if (SQLExceptionAccess.get().isInstanceOf(e)) {
								rule.getBackend().verifyForInvalidSQLQuery(sql, SQLExceptionAccess.get().getErrorCode(e));
							}

							throw e;
						}
					} finally {
						// Ends the event on every exit from the guarded block: a verification
						// exception, a driver failure, or a normal return.
						event.endEvent();
					}
				}
			}
		}

		// Reached when the SQL is untainted, no SQL rule is loaded, or startEvent returned null.
		return StatementAccess.get().execute(statement, sql);
	}

	public static boolean execute(Object statement, String sql, int autoGeneratedKeys) throws Exception {
		checkNull(statement);

		if (TAINTER.isStringTainted(sql)) {
			SqlRuleStorage rule = (SqlRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.SQL);
			if (rule != null) {
				ThreadEvent event = EVENTS.startEvent();

				if (event != null) {
					try {
						verifyNonPreparedQueryAndApplyAction(rule, sql, statement);

						try {
							return StatementAccess.get().execute(statement, sql, autoGeneratedKeys);
						} catch (Exception e) {
							if (SQLExceptionAccess.get().isInstanceOf(e)) {
								rule.getBackend().verifyForInvalidSQLQuery(sql, SQLExceptionAccess.get().getErrorCode(e));
							}

							throw e;
						}
					} finally {
						event.endEvent();
					}
				}
			}
		}

		return StatementAccess.get().execute(statement, sql, autoGeneratedKeys);
	}

	/**
	 * Same guarded flow. The columnIndexes array is forwarded as given, including null.
	 */
	public static boolean execute(Object statement, String sql, int[] columnIndexes) throws Exception {
		checkNull(statement);

		if (TAINTER.isStringTainted(sql)) {
			SqlRuleStorage rule = (SqlRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.SQL);
			if (rule != null) {
				ThreadEvent event = EVENTS.startEvent();

				if (event != null) {
					try {
						verifyNonPreparedQueryAndApplyAction(rule, sql, statement);

						try {
							return StatementAccess.get().execute(statement, sql, columnIndexes);
						} catch (Exception e) {
							if (SQLExceptionAccess.get().isInstanceOf(e)) {
								rule.getBackend().verifyForInvalidSQLQuery(sql, SQLExceptionAccess.get().getErrorCode(e));
							}

							throw e;
						}
					} finally {
						event.endEvent();
					}
				}
			}
		}

		return StatementAccess.get().execute(statement, sql, columnIndexes);
	}

	/**
	 * Same guarded flow. The columnNames array is forwarded as given.
	 */
	public static boolean execute(Object statement, String sql, String[] columnNames) throws Exception {
		checkNull(statement);

		if (TAINTER.isStringTainted(sql)) {
			SqlRuleStorage rule = (SqlRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.SQL);
			if (rule != null) {
				ThreadEvent event = EVENTS.startEvent();

				if (event != null) {
					try {
						verifyNonPreparedQueryAndApplyAction(rule, sql, statement);

						try {
							return StatementAccess.get().execute(statement, sql, columnNames);
						} catch (Exception e) {
							if (SQLExceptionAccess.get().isInstanceOf(e)) {
								rule.getBackend().verifyForInvalidSQLQuery(sql, SQLExceptionAccess.get().getErrorCode(e));
							}

							throw e;
						}
					} finally {
						event.endEvent();
					}
				}
			}
		}

		return StatementAccess.get().execute(statement, sql, columnNames);
	}

	/**
	 * Same guarded flow. The driver's result set object is returned as produced, and values read
	 * from it are tainted later by the ResultSet_ methods in this class.
	 */
	public static Object executeQuery(Object statement, String sql) throws Exception {
		checkNull(statement);

		if (TAINTER.isStringTainted(sql)) {
			SqlRuleStorage rule = (SqlRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.SQL);
			if (rule != null) {
				ThreadEvent event = EVENTS.startEvent();

				if (event != null) {
					try {
						verifyNonPreparedQueryAndApplyAction(rule, sql, statement);

						try {
							return StatementAccess.get().executeQuery(statement, sql);
						} catch (Exception e) {
							if (SQLExceptionAccess.get().isInstanceOf(e)) {
								rule.getBackend().verifyForInvalidSQLQuery(sql, SQLExceptionAccess.get().getErrorCode(e));
							}

							throw e;
						}
					} finally {
						event.endEvent();
					}
				}
			}
		}

		return StatementAccess.get().executeQuery(statement, sql);
	}

	/**
	 * Same guarded flow, returning the driver's int update count.
	 */
	public static int executeUpdate(Object statement, String sql) throws Exception {
		checkNull(statement);

		if (TAINTER.isStringTainted(sql)) {
			SqlRuleStorage rule = (SqlRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.SQL);
			if (rule != null) {
				ThreadEvent event = EVENTS.startEvent();

				if (event != null) {
					try {
						verifyNonPreparedQueryAndApplyAction(rule, sql, statement);

						try {
							return StatementAccess.get().executeUpdate(statement, sql);
						} catch (Exception e) {
							if (SQLExceptionAccess.get().isInstanceOf(e)) {
								rule.getBackend().verifyForInvalidSQLQuery(sql, SQLExceptionAccess.get().getErrorCode(e));
							}

							throw e;
						}
					} finally {
						event.endEvent();
					}
				}
			}
		}

		return StatementAccess.get().executeUpdate(statement, sql);
	}

	public static int executeUpdate(Object statement, String sql, int autoGeneratedKeys) throws Exception {
		checkNull(statement);

		if (TAINTER.isStringTainted(sql)) {
			SqlRuleStorage rule = (SqlRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.SQL);
			if (rule != null) {
				ThreadEvent event = EVENTS.startEvent();

				if (event != null) {
					try {
						verifyNonPreparedQueryAndApplyAction(rule, sql, statement);

						try {
							return StatementAccess.get().executeUpdate(statement, sql, autoGeneratedKeys);
						} catch (Exception e) {
							if (SQLExceptionAccess.get().isInstanceOf(e)) {
								rule.getBackend().verifyForInvalidSQLQuery(sql, SQLExceptionAccess.get().getErrorCode(e));
							}

							throw e;
						}
					} finally {
						event.endEvent();
					}
				}
			}
		}

		return StatementAccess.get().executeUpdate(statement, sql, autoGeneratedKeys);
	}

	/**
	 * Same guarded flow with columnIndexes passed through.
	 */
	public static int executeUpdate(Object statement, String sql, int[] columnIndexes) throws Exception {
		checkNull(statement);

		if (TAINTER.isStringTainted(sql)) {
			SqlRuleStorage rule = (SqlRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.SQL);
			if (rule != null) {
				ThreadEvent event = EVENTS.startEvent();

				if (event != null) {
					try {
						verifyNonPreparedQueryAndApplyAction(rule, sql, statement);

						try {
							return StatementAccess.get().executeUpdate(statement, sql, columnIndexes);
						} catch (Exception e) {
							if (SQLExceptionAccess.get().isInstanceOf(e)) {
								rule.getBackend().verifyForInvalidSQLQuery(sql, SQLExceptionAccess.get().getErrorCode(e));
							}

							throw e;
						}
					} finally {
						event.endEvent();
					}
				}
			}
		}

		return StatementAccess.get().executeUpdate(statement, sql, columnIndexes);
	}

	/**
	 * Same guarded flow with columnNames passed through.
	 */
	public static int executeUpdate(Object statement, String sql, String[] columnNames) throws Exception {
		checkNull(statement);

		if (TAINTER.isStringTainted(sql)) {
			SqlRuleStorage rule = (SqlRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.SQL);
			if (rule != null) {
				ThreadEvent event = EVENTS.startEvent();

				if (event != null) {
					try {
						verifyNonPreparedQueryAndApplyAction(rule, sql, statement);

						try {
							return StatementAccess.get().executeUpdate(statement, sql, columnNames);
						} catch (Exception e) {
							if (SQLExceptionAccess.get().isInstanceOf(e)) {
								rule.getBackend().verifyForInvalidSQLQuery(sql, SQLExceptionAccess.get().getErrorCode(e));
							}

							throw e;
						}
					} finally {
						event.endEvent();
					}
				}
			}
		}

		return StatementAccess.get().executeUpdate(statement, sql, columnNames);
	}

	/**
	 * Same guarded flow, returning the driver's long update count.
	 */
	public static long executeLargeUpdate(Object statement, String sql) throws Exception {
		checkNull(statement);

		if (TAINTER.isStringTainted(sql)) {
			SqlRuleStorage rule = (SqlRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.SQL);
			if (rule != null) {
				ThreadEvent event = EVENTS.startEvent();

				if (event != null) {
					try {
						verifyNonPreparedQueryAndApplyAction(rule, sql, statement);

						try {
							return StatementAccess.get().executeLargeUpdate(statement, sql);
						} catch (Exception e) {
							if (SQLExceptionAccess.get().isInstanceOf(e)) {
								rule.getBackend().verifyForInvalidSQLQuery(sql, SQLExceptionAccess.get().getErrorCode(e));
							}

							throw e;
						}
					} finally {
						event.endEvent();
					}
				}
			}
		}

		return StatementAccess.get().executeLargeUpdate(statement, sql);
	}

	public static long executeLargeUpdate(Object statement, String sql, int autoGeneratedKeys) throws Exception {
		checkNull(statement);

		if (TAINTER.isStringTainted(sql)) {
			SqlRuleStorage rule = (SqlRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.SQL);
			if (rule != null) {
				ThreadEvent event = EVENTS.startEvent();

				if (event != null) {
					try {
						verifyNonPreparedQueryAndApplyAction(rule, sql, statement);

						try {
							return StatementAccess.get().executeLargeUpdate(statement, sql, autoGeneratedKeys);
						} catch (Exception e) {
							if (SQLExceptionAccess.get().isInstanceOf(e)) {
								rule.getBackend().verifyForInvalidSQLQuery(sql, SQLExceptionAccess.get().getErrorCode(e));
							}

							throw e;
						}
					} finally {
						event.endEvent();
					}
				}
			}
		}

		return StatementAccess.get().executeLargeUpdate(statement, sql, autoGeneratedKeys);
	}

	/**
	 * Same guarded flow with columnIndexes, returning a long count.
	 */
	public static long executeLargeUpdate(Object statement, String sql, int[] columnIndexes) throws Exception {
		checkNull(statement);

		if (TAINTER.isStringTainted(sql)) {
			SqlRuleStorage rule = (SqlRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.SQL);
			if (rule != null) {
				ThreadEvent event = EVENTS.startEvent();

				if (event != null) {
					try {
						verifyNonPreparedQueryAndApplyAction(rule, sql, statement);

						try {
							return StatementAccess.get().executeLargeUpdate(statement, sql, columnIndexes);
						} catch (Exception e) {
							if (SQLExceptionAccess.get().isInstanceOf(e)) {
								rule.getBackend().verifyForInvalidSQLQuery(sql, SQLExceptionAccess.get().getErrorCode(e));
							}

							throw e;
						}
					} finally {
						event.endEvent();
					}
				}
			}
		}

		return StatementAccess.get().executeLargeUpdate(statement, sql, columnIndexes);
	}

	/**
	 * Same guarded flow with columnNames, returning a long count.
	 */
	public static long executeLargeUpdate(Object statement, String sql, String[] columnNames) throws Exception {
		checkNull(statement);

		if (TAINTER.isStringTainted(sql)) {
			SqlRuleStorage rule = (SqlRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.SQL);
			if (rule != null) {
				ThreadEvent event = EVENTS.startEvent();

				if (event != null) {
					try {
						verifyNonPreparedQueryAndApplyAction(rule, sql, statement);

						try {
							return StatementAccess.get().executeLargeUpdate(statement, sql, columnNames);
						} catch (Exception e) {
							if (SQLExceptionAccess.get().isInstanceOf(e)) {
								rule.getBackend().verifyForInvalidSQLQuery(sql, SQLExceptionAccess.get().getErrorCode(e));
							}

							throw e;
						}
					} finally {
						event.endEvent();
					}
				}
			}
		}

		return StatementAccess.get().executeLargeUpdate(statement, sql, columnNames);
	}

	/**
	 * No taint check here, because a prepared statement's SQL was fixed at prepare time. The rule
	 * is looked up only when the driver throws an SQLException. The error code is then reported
	 * together with the statement object, which is the same object prepareStatement and
	 * prepareCall pass to storeTaintedSQL.
	 */
	public static boolean execute(Object preparedStatement) throws Exception {
		checkNull(preparedStatement);

		try {
			return PreparedStatementAccess.get().execute(preparedStatement);
		} catch (Exception e) {
			if (SQLExceptionAccess.get().isInstanceOf(e)) {
				SqlRuleStorage rule = (SqlRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.SQL);
				if (rule != null) {
					rule.getBackend().verifyForInvalidSQLQuery(SQLExceptionAccess.get().getErrorCode(e), preparedStatement);
				}
			}

			throw e;
		}
	}

	/**
	 * Declares no checked exceptions, unlike the other prepared execute methods. The failure path
	 * reports an SQLException the same way as execute(preparedStatement).
	 */
	public static long executeLargeUpdate(Object preparedStatement) {
		checkNull(preparedStatement);

		try {
			return PreparedStatementAccess.get().executeLargeUpdate(preparedStatement);
		} catch (Exception e) {
			if (SQLExceptionAccess.get().isInstanceOf(e)) {
				SqlRuleStorage rule = (SqlRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.SQL);
				if (rule != null) {
					rule.getBackend().verifyForInvalidSQLQuery(SQLExceptionAccess.get().getErrorCode(e), preparedStatement);
				}
			}

			// The caught exception is handed to UnsafeUtils.throwException because this signature
			// has no throws clause. The leading throw lets the compiler treat the path as ending
			// here.
			throw UnsafeUtils.throwException(e);
		}
	}

	/**
	 * Same failure reporting as execute(preparedStatement). The result set is returned as produced
	 * on success.
	 */
	public static Object executeQuery(Object preparedStatement) throws Exception {
		checkNull(preparedStatement);

		try {
			return PreparedStatementAccess.get().executeQuery(preparedStatement);
		} catch (Exception e) {
			if (SQLExceptionAccess.get().isInstanceOf(e)) {
				SqlRuleStorage rule = (SqlRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.SQL);
				if (rule != null) {
					rule.getBackend().verifyForInvalidSQLQuery(SQLExceptionAccess.get().getErrorCode(e), preparedStatement);
				}
			}

			throw e;
		}
	}

	/**
	 * Same failure reporting, returning the driver's int update count on success.
	 */
	public static int executeUpdate(Object preparedStatement) throws Exception {
		checkNull(preparedStatement);

		try {
			return PreparedStatementAccess.get().executeUpdate(preparedStatement);
		} catch (Exception e) {
			if (SQLExceptionAccess.get().isInstanceOf(e)) {
				SqlRuleStorage rule = (SqlRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.SQL);
				if (rule != null) {
					rule.getBackend().verifyForInvalidSQLQuery(SQLExceptionAccess.get().getErrorCode(e), preparedStatement);
				}
			}

			throw e;
		}
	}

//	JDBC
	public static String getNString(Object callableStatement, String parameterName) {
		// The output parameter read by name is marked as database-sourced, and the value
		// setTainted returns is what the caller gets.
		return TAINTER.setTainted(CallableStatementAccess.get().getNString(callableStatement, parameterName));
	}

	public static String getNString(Object callableStatement, int parameterIndex) {
		// Same as the name-based overload, addressed by parameter index.
		return TAINTER.setTainted(CallableStatementAccess.get().getNString(callableStatement, parameterIndex));
	}

	/**
	 * getObject results of any type go through setTainted, and its return value is handed back.
	 */
	public static Object CallableStatement_getObject(Object callableStatement, String parameterName) {
		Object object = CallableStatementAccess.get().getObject(callableStatement, parameterName);
		return TAINTER.setTainted(object);
	}

	/**
	 * Index-based getObject, tainted the same way.
	 */
	public static Object CallableStatement_getObject(Object callableStatement, int parameterIndex) {
		Object object = CallableStatementAccess.get().getObject(callableStatement, parameterIndex);
		return TAINTER.setTainted(object);
	}

	/**
	 * The type map is forwarded untouched, and only the resulting object is tainted.
	 */
	public static Object CallableStatement_getObject(Object callableStatement, String parameterName, Object map) {
		Object object = CallableStatementAccess.get().getObject(callableStatement, parameterName, map);
		return TAINTER.setTainted(object);
	}

	/**
	 * Index-based getObject with a type map, tainted the same way.
	 */
	public static Object CallableStatement_getObject(Object callableStatement, int parameterIndex, Object map) {
		Object object = CallableStatementAccess.get().getObject(callableStatement, parameterIndex, map);
		return TAINTER.setTainted(object);
	}

	/**
	 * Unlike getNString, this declares throws Exception, but the tainting is identical.
	 */
	public static String getString(Object callableStatement, String parameterName) throws Exception {
		String string = CallableStatementAccess.get().getString(callableStatement, parameterName);
		return TAINTER.setTainted(string);
	}

	/**
	 * Index-based getString, tainted the same way.
	 */
	public static String getString(Object callableStatement, int parameterIndex) throws Exception {
		String string = CallableStatementAccess.get().getString(callableStatement, parameterIndex);
		return TAINTER.setTainted(string);
	}

	/**
	 * Tainted SQL is verified as QueryType.CALLABLE_STATEMENT before the driver creates the
	 * statement, then stored against the new statement so a later failing execute can be related
	 * to it. If verification throws, no statement is created. If prepareCall throws, nothing is
	 * stored. No driver error code is checked on this path.
	 */
	public static Object prepareCall(Object connection, String sql) throws Exception {
		checkNull(connection);

		if (TAINTER.isStringTainted(sql)) {
			SqlRuleStorage rule = (SqlRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.SQL);
			if (rule != null) {
				ThreadEvent event = EVENTS.startEvent();

				if (event != null) {
					try {
						verifyQueryAndApplyAction(rule, QueryType.CALLABLE_STATEMENT, sql, connection);
						Object callableStatement = ConnectionAccess.get().prepareCall(connection, sql);
						rule.getBackend().storeTaintedSQL(callableStatement, sql);
						return callableStatement;
					} finally {
						event.endEvent();
					}
				}
			}
		}

		return ConnectionAccess.get().prepareCall(connection, sql);
	}

	/**
	 * Same prepare flow with the result set type and concurrency forwarded unchanged.
	 */
	public static Object prepareCall(Object connection, String sql, int resultSetType, int resultSetConcurrency) throws Exception {
		checkNull(connection);

		if (TAINTER.isStringTainted(sql)) {
			SqlRuleStorage rule = (SqlRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.SQL);
			if (rule != null) {
				ThreadEvent event = EVENTS.startEvent();

				if (event != null) {
					try {
						verifyQueryAndApplyAction(rule, QueryType.CALLABLE_STATEMENT, sql, connection);
						Object callableStatement = ConnectionAccess.get().prepareCall(connection, sql, resultSetType, resultSetConcurrency);
						rule.getBackend().storeTaintedSQL(callableStatement, sql);
						return callableStatement;
					} finally {
						event.endEvent();
					}
				}
			}
		}

		return ConnectionAccess.get().prepareCall(connection, sql, resultSetType, resultSetConcurrency);
	}

	/**
	 * Same prepare flow, also forwarding the result set holdability.
	 */
	public static Object prepareCall(Object connection, String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws Exception {
		checkNull(connection);

		if (TAINTER.isStringTainted(sql)) {
			SqlRuleStorage rule = (SqlRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.SQL);
			if (rule != null) {
				ThreadEvent event = EVENTS.startEvent();

				if (event != null) {
					try {
						verifyQueryAndApplyAction(rule, QueryType.CALLABLE_STATEMENT, sql, connection);
						Object callableStatement = ConnectionAccess.get().prepareCall(connection, sql, resultSetType, resultSetConcurrency, resultSetHoldability);
						rule.getBackend().storeTaintedSQL(callableStatement, sql);
						return callableStatement;
					} finally {
						event.endEvent();
					}
				}
			}
		}

		return ConnectionAccess.get().prepareCall(connection, sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	/**
	 * Same prepare flow as prepareCall but verified as QueryType.PREPARED_STATEMENT. The stored
	 * SQL is what the prepared execute methods above rely on when they report an error code by
	 * statement object.
	 */
	public static Object prepareStatement(Object connection, String sql) throws Exception {
		checkNull(connection);

		if (TAINTER.isStringTainted(sql)) {
			SqlRuleStorage rule = (SqlRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.SQL);
			if (rule != null) {
				ThreadEvent event = EVENTS.startEvent();

				if (event != null) {
					try {
						verifyQueryAndApplyAction(rule, QueryType.PREPARED_STATEMENT, sql, connection);
						Object preparedStatement = ConnectionAccess.get().prepareStatement(connection, sql);
						rule.getBackend().storeTaintedSQL(preparedStatement, sql);
						return preparedStatement;
					} finally {
						event.endEvent();
					}
				}
			}
		}

		return ConnectionAccess.get().prepareStatement(connection, sql);
	}

	public static Object prepareStatement(Object connection, String sql, int autoGeneratedKeys) throws Exception {
		checkNull(connection);

		if (TAINTER.isStringTainted(sql)) {
			SqlRuleStorage rule = (SqlRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.SQL);
			if (rule != null) {
				ThreadEvent event = EVENTS.startEvent();

				if (event != null) {
					try {
						verifyQueryAndApplyAction(rule, QueryType.PREPARED_STATEMENT, sql, connection);
						Object preparedStatement = ConnectionAccess.get().prepareStatement(connection, sql, autoGeneratedKeys);
						rule.getBackend().storeTaintedSQL(preparedStatement, sql);
						return preparedStatement;
					} finally {
						event.endEvent();
					}
				}
			}
		}

		return ConnectionAccess.get().prepareStatement(connection, sql, autoGeneratedKeys);
	}

	/**
	 * Same prepared flow with columnIndexes forwarded.
	 */
	public static Object prepareStatement(Object connection, String sql, int[] columnIndexes) throws Exception {
		checkNull(connection);

		if (TAINTER.isStringTainted(sql)) {
			SqlRuleStorage rule = (SqlRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.SQL);
			if (rule != null) {
				ThreadEvent event = EVENTS.startEvent();

				if (event != null) {
					try {
						verifyQueryAndApplyAction(rule, QueryType.PREPARED_STATEMENT, sql, connection);
						Object preparedStatement = ConnectionAccess.get().prepareStatement(connection, sql, columnIndexes);
						rule.getBackend().storeTaintedSQL(preparedStatement, sql);
						return preparedStatement;
					} finally {
						event.endEvent();
					}
				}
			}
		}

		return ConnectionAccess.get().prepareStatement(connection, sql, columnIndexes);
	}

	/**
	 * Same prepared flow with result set type and concurrency forwarded.
	 */
	public static Object prepareStatement(Object connection, String sql, int resultSetType, int resultSetConcurrency) throws Exception {
		checkNull(connection);

		if (TAINTER.isStringTainted(sql)) {
			SqlRuleStorage rule = (SqlRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.SQL);
			if (rule != null) {
				ThreadEvent event = EVENTS.startEvent();

				if (event != null) {
					try {
						verifyQueryAndApplyAction(rule, QueryType.PREPARED_STATEMENT, sql, connection);
						Object preparedStatement = ConnectionAccess.get().prepareStatement(connection, sql, resultSetType, resultSetConcurrency);
						rule.getBackend().storeTaintedSQL(preparedStatement, sql);
						return preparedStatement;
					} finally {
						event.endEvent();
					}
				}
			}
		}

		return ConnectionAccess.get().prepareStatement(connection, sql, resultSetType, resultSetConcurrency);
	}

	/**
	 * Same prepared flow, adding result set holdability.
	 */
	public static Object prepareStatement(Object connection, String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws Exception {
		checkNull(connection);

		if (TAINTER.isStringTainted(sql)) {
			SqlRuleStorage rule = (SqlRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.SQL);
			if (rule != null) {
				ThreadEvent event = EVENTS.startEvent();

				if (event != null) {
					try {
						verifyQueryAndApplyAction(rule, QueryType.PREPARED_STATEMENT, sql, connection);
						Object preparedStatement = ConnectionAccess.get().prepareStatement(connection, sql, resultSetType, resultSetConcurrency, resultSetHoldability);
						rule.getBackend().storeTaintedSQL(preparedStatement, sql);
						return preparedStatement;
					} finally {
						event.endEvent();
					}
				}
			}
		}

		return ConnectionAccess.get().prepareStatement(connection, sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	/**
	 * Same prepared flow with columnNames forwarded.
	 */
	public static Object prepareStatement(Object connection, String sql, String[] columnNames) throws Exception {
		checkNull(connection);

		if (TAINTER.isStringTainted(sql)) {
			SqlRuleStorage rule = (SqlRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.SQL);
			if (rule != null) {
				ThreadEvent event = EVENTS.startEvent();

				if (event != null) {
					try {
						verifyQueryAndApplyAction(rule, QueryType.PREPARED_STATEMENT, sql, connection);
						Object preparedStatement = ConnectionAccess.get().prepareStatement(connection, sql, columnNames);
						rule.getBackend().storeTaintedSQL(preparedStatement, sql);
						return preparedStatement;
					} finally {
						event.endEvent();
					}
				}
			}
		}

		return ConnectionAccess.get().prepareStatement(connection, sql, columnNames);
	}

	public static String ResultSet_getNString(Object resultSet, int columnIndex) {
		// Column values read from a result set become database-sourced taint, and the setTainted
		// result is returned.
		return TAINTER.setTainted(ResultSetAccess.get().getNString(resultSet, columnIndex));
	}

	public static String ResultSet_getNString(Object resultSet, String columnLabel) {
		// Label-based variant of ResultSet_getNString, tainted the same way.
		return TAINTER.setTainted(ResultSetAccess.get().getNString(resultSet, columnLabel));
	}

	public static String ResultSet_getString(Object resultSet, int columnIndex) {
		// Index-based getString, tainted the same way.
		return TAINTER.setTainted(ResultSetAccess.get().getString(resultSet, columnIndex));
	}

	public static String ResultSet_getString(Object resultSet, String columnLabel) {
		// Label-based getString, tainted the same way.
		return TAINTER.setTainted(ResultSetAccess.get().getString(resultSet, columnLabel));
	}

	/**
	 * The return value of setTainted is ignored and the driver's array is returned, unlike the
	 * getObject methods. Whatever marking setTainted applies must therefore sit on the array
	 * object itself for the caller to see it.
	 */
	public static Object ResultSet_getArray(Object resultSet, int columnIndex) {
		Object array = ResultSetAccess.get().getArray(resultSet, columnIndex);
		TAINTER.setTainted(array);
		return array;
	}

	public static Object ResultSet_getObject(Object resultSet, int columnIndex) {
		// The object is returned through setTainted, whatever its type.
		return TAINTER.setTainted(ResultSetAccess.get().getObject(resultSet, columnIndex));
	}

	public static Object ResultSet_getArray(Object resultSet, String columnLabel) {
		// Label-based getArray, with the same handling of setTainted's return value as the
		// index-based overload.
		Object array = ResultSetAccess.get().getArray(resultSet, columnLabel);
		TAINTER.setTainted(array);
		return array;
	}

	public static Object ResultSet_getObject(Object resultSet, String columnLabel) {
		// Label-based getObject, returned through setTainted.
		return TAINTER.setTainted(ResultSetAccess.get().getObject(resultSet, columnLabel));
	}

//	CLOBs
	public static String getSubString(Object clob, long pos, int length) {
		// pos follows JDBC's 1-based position numbering and is passed through unchanged with
		// length. Only the resulting substring is tainted.
		return TAINTER.setTainted(ClobAccess.get().getSubString(clob, pos, length));
	}

//	NCLOBs
	public static String getSubStringNclob(Object nclob, long pos, int length) {
		// Same as the CLOB variant but read through NClobAccess.getSubstring.
		return TAINTER.setTainted(NClobAccess.get().getSubstring(nclob, pos, length));
	}

//	JDBC
	public static String getStringSQLXML(Object sqlxml) {
		// The whole SQLXML value read as a string is marked as database-sourced before it is
		// returned.
		return TAINTER.setTainted(SQLXMLAccess.get().getString(sqlxml));
	}
}
