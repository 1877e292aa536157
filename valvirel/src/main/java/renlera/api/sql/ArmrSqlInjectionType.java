package renlera.api.sql;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrNamedValueIterator;

/**
 * The {@code injection(successful-attempt, failed-attempt, permit: query-provided)} declaration of
 * an sql rule.
 */
public interface ArmrSqlInjectionType extends ArmrObject {
    /**
     * True when the declaration lists failed-attempt. onSuccessfulAttempt is the same for
     * successful-attempt.
     */
    ArmrBoolean onFailedAttempt();

    ArmrBoolean onSuccessfulAttempt();

    /**
     * Iterates the named values given to the declaration.
     */
    ArmrNamedValueIterator getConfigurationIterator();

    /**
     * True when a query made wholly of data from the rule's inputs may run
     * ({@code permit: query-provided}).
     */
    ArmrBoolean shouldPermitQueryProvided();
}
