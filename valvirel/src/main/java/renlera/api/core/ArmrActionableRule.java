package renlera.api.core;

/**
 * A rule that carries an action: {@code allow}, {@code detect} or {@code protect}.
 */
public interface ArmrActionableRule extends ArmrRule {
    /**
     * The action's type tells whether the rule declares allow, detect or protect.
     */
    ArmrAction getAction();
}
