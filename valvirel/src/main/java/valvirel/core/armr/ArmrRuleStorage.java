package valvirel.core.armr;

import renlera.api.core.ArmrRule;

/**
 * Common interface for storing ArmrRule objects
 *
 * @param <T> Type of rules stored in the storage
 */
public abstract class ArmrRuleStorage<T extends ArmrRule> {

    protected final ArmrLogger logger;

    protected ArmrRuleStorage(ArmrLogger logger) {
        if (logger == null) {
            throw new NullPointerException("RuleLogger cannot be null");
        }

        this.logger = logger;
    }

    public abstract boolean addRule(T rule);

    public abstract boolean isEmpty();
}
