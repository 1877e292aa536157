/*
 * Declares three query kinds: plain, prepared and callable statements.
 */
package valvirel.core.jaf.sql;

import drlvm.unsafe.Inaccessible;

/**
 * Types of queries.
 */
@Inaccessible
public enum QueryType {
	STATEMENT,
	PREPARED_STATEMENT,
	CALLABLE_STATEMENT
}
