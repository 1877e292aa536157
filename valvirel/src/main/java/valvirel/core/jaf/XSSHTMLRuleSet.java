/*
 * Holds XSS HTML rules in three places chosen by each rule's wildcard location: a map of exact
 * paths, a wildcard lookup table, and one catch-all rule for wildcard-only paths. addRule files
 * each rule and rejects a second rule for the same slot, naming the existing rule. getRule
 * searches exact paths first, then wildcards, then the catch-all.
 */
package valvirel.core.jaf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import valvirel.core.Messages;
import valvirel.core.utils.ObjectsUtils;
import valvirel.core.utils.UriPathWithWildcardLookupTable;
import valvirel.core.utils.UriWildcardLocation;

public class XSSHTMLRuleSet extends RuleSet {

    /**
     * Keyed by the rule's stripped URI path; holds only rules with no wildcard.
     */
    private final HashMap<String, XSSHTMLRule> rules = new HashMap<String, XSSHTMLRule>();

    private final UriPathWithWildcardLookupTable<XSSHTMLRule> rulesWithWildcard =
            new UriPathWithWildcardLookupTable<XSSHTMLRule>();

    /**
     * At most one rule may have a wildcard-only path; null when there is none.
     */
    private XSSHTMLRule allUrisRule;

    @Override
    public Rule getRule(final String identificationKey) {

        /* exact matches first, then wildcard matches, then the catch-all rule */
        if (!rules.isEmpty()) {
            XSSHTMLRule rule = rules.get(identificationKey);

            if (rule != null) {
                return rule;
            }
        }

        if (!rulesWithWildcard.isEmpty()) {
            XSSHTMLRule rule = rulesWithWildcard.match(identificationKey);

            if (rule != null) {
                return rule;
            }
        }

        // May be null when no catch-all rule was added, so callers get null for an unmatched key.
        return allUrisRule;
    }

    /**
     * Checks exact-path rules only; wildcard and catch-all rules are not consulted.
     */
    public boolean containsRuleForUriPath(final String uriPath) {
        return rules.containsKey(uriPath);
    }

    @Override
    public void addRule(final Rule rule) throws InvalidRuleExceptionLinkFailure {
        final XSSHTMLRule xssHtmlRule = (XSSHTMLRule) rule;
        final String uriPath = xssHtmlRule.getUriPath();

        if (xssHtmlRule.getWildcardLocation() == UriWildcardLocation.WILDCARD_ONLY) {
            if (allUrisRule != null) {
                // throwRuleDuplicate always throws, so an existing catch-all is never overwritten.
                throwRuleDuplicate(uriPath, allUrisRule);
            }
            allUrisRule = xssHtmlRule;
        } else if (xssHtmlRule.getWildcardLocation() == UriWildcardLocation.NONE) {
            verifyIsNotADuplicate(xssHtmlRule);
            rules.put(uriPath, xssHtmlRule);
        } else {
            // add returns false when the table already holds a rule for this path and location;
            // match then fetches a rule matching the path so the error can name it.
            if (!rulesWithWildcard.add(uriPath, xssHtmlRule.getWildcardLocation(), xssHtmlRule)) {
                throwRuleDuplicate(uriPath, rulesWithWildcard.match(uriPath));
            }
        }
    }

    private void throwRuleDuplicate(final String uriPath, final BaseRule existingRule)
            throws InvalidRuleExceptionLinkFailure {
        throw new InvalidRuleExceptionLinkFailure(Messages.RulesValidation.duplicateXssHtmlRule(uriPath,
                existingRule.getArmrRuleName()));
    }

    private void verifyIsNotADuplicate(final XSSHTMLRule rule) throws InvalidRuleExceptionLinkFailure {
        final String uriPath = rule.getUriPath();
        final XSSHTMLRule existingRule = rules.get(uriPath);

        if (existingRule != null) {
            throwRuleDuplicate(uriPath, existingRule);
        }
    }

    @Override
    public boolean isEmpty() {
        return allUrisRule == null && rules.isEmpty() && rulesWithWildcard.isEmpty();
    }

    @Override
    public List<Rule> getAllRules() {
        if (isEmpty()) {
            return Collections.emptyList();
        }

        // The capacity is only a starting size; the list grows as exact and wildcard rules are
        // appended after the catch-all.
        List<Rule> allRules = new ArrayList<Rule>(rules.size() + 1);

        if (allUrisRule != null) {
            allRules.add(allUrisRule);
        }

        allRules.addAll(rules.values());
        allRules.addAll(rulesWithWildcard.getAllValues());

        return allRules;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof XSSHTMLRuleSet)) {
            return false;
        }

        final XSSHTMLRuleSet other = (XSSHTMLRuleSet) obj;

        // Two sets are equal when all three stores are equal, whatever order rules went into the
        // exact-path map.
        return ObjectsUtils.equals(allUrisRule, other.allUrisRule)
                && rules.equals(other.rules)
                && ObjectsUtils.equals(rulesWithWildcard, other.rulesWithWildcard);
    }

    @Override
    public int hashCode() {
        return ObjectsUtils.hash(allUrisRule, rules, rulesWithWildcard);
    }

    @Override
    public RuleType getRuleType() {
        return RuleType.XSS_HTML;
    }
}
