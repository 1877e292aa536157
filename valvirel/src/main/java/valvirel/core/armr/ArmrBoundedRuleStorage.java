package valvirel.core.armr;

import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleType;

/**
 * Layer of the ARMR rule storage.
 *
 * @param <T> Type of rules stored in the storage
 */
public abstract class ArmrBoundedRuleStorage<T extends ArmrRule> extends ArmrRuleStorage<T> {

    /**
     * The logger must not be null; the base constructor throws NullPointerException otherwise.
     */
    protected ArmrBoundedRuleStorage(ArmrLogger logger) {
        super(logger);
    }

    public ArmrLogger getLogger() {
        return logger;
    }

    public abstract ArmrRuleType getRuleType();

    public abstract void clear();

    /**
     * Returns whether the staged rules were applied; the meaning of the result is left to each
     * subclass.
     */
    public abstract boolean commit();

    @Override
    public abstract boolean equals(final Object other);

    @Override
    public abstract int hashCode();

}
