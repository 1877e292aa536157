/*
 * Holds the injection declaration of an sql rule. It records which attempts (successful, failed or
 * both) the rule acts on, the named configuration values in declaration order, and whether permit:
 * query-provided was among them. The configuration is read back through a typed iterator over the
 * stored list.
 */
package renlera.impl.sql;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.core.ArmrNamedValueIterator;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.sql.ArmrSqlInjectionType;

import valvirel.core.utils.ObjectsUtils;

public final class ArmrSqlInjectionTypeImpl implements ArmrSqlInjectionType {

    private final ArmrBoolean onSuccessfulAttempt;
    private final ArmrBoolean onFailedAttempt;
    /**
     * The named values of the declaration.
     */
    private final ArmrList configuration;
    private final ArmrBoolean permitQueryProvided;

    public ArmrSqlInjectionTypeImpl(ArmrBoolean onSuccessfulAttempt, ArmrBoolean onFailedAttempt,
                                    ArmrList configuration, ArmrBoolean permitQueryProvided) {
        this.onSuccessfulAttempt = onSuccessfulAttempt;
        this.onFailedAttempt = onFailedAttempt;
        this.configuration = configuration;
        this.permitQueryProvided = permitQueryProvided;
    }

    @Override
    public ArmrBoolean onFailedAttempt() {
        return onFailedAttempt;
    }

    @Override
    public ArmrBoolean onSuccessfulAttempt() {
        return onSuccessfulAttempt;
    }

    @Override
    public ArmrNamedValueIterator getConfigurationIterator() {
        // Each call starts a new pass over the list. The cast in next() assumes every element is a
        // named value, which holds for lists built by ArmrSqlValidator2_0 because it only adds
        // named values there.
        final ArmrObjectIterator it = configuration.getObjectIterator();
        return new ArmrNamedValueIterator() {
            @Override
            public ArmrBoolean hasNext() {
                return it.hasNext();
            }

            @Override
            public ArmrNamedValue next() {
                return (ArmrNamedValue) it.next();
            }
        };
    }

    @Override
    public ArmrBoolean shouldPermitQueryProvided() {
        return permitQueryProvided;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ArmrSqlInjectionTypeImpl)) {
            return false;
        }
        ArmrSqlInjectionTypeImpl that = (ArmrSqlInjectionTypeImpl) obj;
        // The permit flag is left out of equality and hashing. ArmrSqlValidator2_0 derives it from
        // the configuration, so equal configurations built there carry equal flags.
        return onSuccessfulAttempt == that.onSuccessfulAttempt && onFailedAttempt == that.onFailedAttempt
                && configuration.equals(that.configuration);
    }

    @Override
    public int hashCode() {
        return ObjectsUtils.hash(onSuccessfulAttempt, onFailedAttempt, configuration);
    }
}
