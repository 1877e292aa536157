/*
 * Throwable that carries the ArmrActionableRule responsible for it, handed in at construction and
 * read back through getRuleCause.
 */
package valvirel.core.jaf;

import renlera.api.core.ArmrActionableRule;

/**
 * Throwable carrying the rule that caused it.
 */
public class UncatchableThrowable extends Throwable {

    private final ArmrActionableRule rule;

    public UncatchableThrowable(final ArmrActionableRule rule) {
        this.rule = rule;
    }

    public ArmrActionableRule getRuleCause() {
        return rule;
    }
}
