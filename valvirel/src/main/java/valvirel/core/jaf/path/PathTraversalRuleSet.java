/*
 * Holds path traversal rules keyed by their lower-cased traversal type, at most one rule per type.
 * The backend asks for the absolute and relative keys, and because both lookups and insertions
 * lower-case the key, type matching ignores case.
 */
package valvirel.core.jaf.path;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import valvirel.core.Messages;
import valvirel.core.jaf.InvalidRuleExceptionLinkFailure;
import valvirel.core.jaf.Rule;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;

public class PathTraversalRuleSet extends RuleSet {

    // Implementation

    private HashMap<String, PathTraversalRule> rules;

    // Ctor

    public PathTraversalRuleSet() {
        // Upper bound is 2, since only two types are supported - relative and absolute.
        this.rules = new HashMap<>(2);
    }

    // See base class description.
    @Override
    protected Rule getRule(String traversalType) {
        // Lower-casing here matches the lower-cased keys stored by addRule, so "ABSOLUTE" and
        // "absolute" find the same rule.
        return rules.get(traversalType.toLowerCase());
    }

    // See base class description.
    @Override
    public void addRule(Rule rule) throws InvalidRuleExceptionLinkFailure {
        // Any rule passed in must be a PathTraversalRule; other types fail this cast.
        PathTraversalRule pathTraversalRule = (PathTraversalRule) rule;
        String traversalType = pathTraversalRule.getTraversalType().toLowerCase();
        // A second rule with the same type, compared ignoring case, is rejected instead of
        // replacing the first one.
        if (this.rules.containsKey(traversalType)) {
            throw new InvalidRuleExceptionLinkFailure(Messages.RulesValidation.duplicatePathTraversal(traversalType));
        }

        this.rules.put(traversalType, pathTraversalRule);
    }

    // Meta

    @Override
    public boolean isEmpty() {
        return rules.isEmpty();
    }

    @Override
    public List<Rule> getAllRules() {
        // Returns a new list, so changing it does not change the map.
        return new ArrayList<>(rules.values());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PathTraversalRuleSet)) return false;
        PathTraversalRuleSet ruleSet = (PathTraversalRuleSet) o;
        // Two sets are equal when their maps hold equal rules under the same keys.
        return rules.equals(ruleSet.rules);
    }

    @Override
    public int hashCode() {
        return rules.hashCode();
    }

    @Override
    public RuleType getRuleType() {
        return RuleType.PATH_TRAVERSAL;
    }
}
