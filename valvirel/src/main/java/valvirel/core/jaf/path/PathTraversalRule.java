/*
 * Reads the rule's parameter as a single value, the traversal type, which the rule set lower-cases
 * and uses as its lookup key.
 */
package valvirel.core.jaf.path;

import renlera.api.core.ArmrActionableRule;

import drlvm.unsafe.Inaccessible;

import valvirel.core.jaf.Action;
import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.ParameterType;
import valvirel.core.jaf.TaintedRule;
import valvirel.core.jaf.TaintedRuleParameterParser;

@Inaccessible
public class PathTraversalRule extends TaintedRule {

    private final String traversalType;

    public PathTraversalRule(String ruleName, Action action, ArmrActionableRule actionableRule)
            throws InvalidRuleException {
        super(ruleName, action, actionableRule);

        // parameter comes from the superclass constructor, so it is only available after
        // super(...) has run.
        this.traversalType = new TaintedRuleParameterParser(parameter)
                .getValue(ParameterType.SINGLE_VALUE);
    }

    // API

    String getTraversalType() {
        return traversalType;
    }
}
