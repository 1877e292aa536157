/*
 * Holds at most one actionable rule at a time. A second addRule while one is held is refused and
 * logged as a low-severity link failure, using the subclass's message. clearRules empties the slot
 * so a later add can succeed, and isEmpty, equals and hashCode all depend only on the held rule.
 */
package valvirel.core.armr;

import renlera.api.core.ArmrActionableRule;

import valvirel.core.logging.CefSeverity;
import valvirel.core.utils.ObjectsUtils;

/**
 * @param <T> type of in-storage ARMR rule.
 */
public abstract class ArmrSingleRuleStorage<T extends ArmrActionableRule> extends ArmrRuleStorage<T> {

    protected T armrRule;

    /**
     * @param logger the logger.
     */
    protected ArmrSingleRuleStorage(ArmrLogger logger) {
        super(logger);
    }

    @Override
    public boolean addRule(T armrRule) {
        if (this.armrRule != null) {
            // The incoming rule is the one reported, and the rule already held stays in place.
            logger.logRuleLinkFailure(
                armrRule,
                ruleDuplicateMessage(),
                CefSeverity.LOW
            );
            return false;
        }
        this.armrRule = armrRule;
        return true;
    }

    protected abstract String ruleDuplicateMessage();

    public void clearRules() {
        this.armrRule = null;
    }

    @Override
    public boolean isEmpty() {
        return armrRule == null;
    }

    @Override
    public int hashCode() {
        return ObjectsUtils.hash(armrRule);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Instances of different subclasses compare equal when their held rules are equal under
        // ObjectsUtils.equals.
        if (!(obj instanceof ArmrSingleRuleStorage)) {
            return false;
        }
        ArmrSingleRuleStorage ruleStorage = (ArmrSingleRuleStorage) obj;
        return ObjectsUtils.equals(armrRule, ruleStorage.armrRule);
    }
}
