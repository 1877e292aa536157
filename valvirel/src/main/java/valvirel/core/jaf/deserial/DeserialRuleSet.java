/*
 * Keeps the deserialization hardening rules, at most one for the dos parameter and one for the
 * system parameter, each in its own field. addRule routes an incoming rule by its parameter and
 * rejects a second rule for a parameter already filled. getRule returns the stored rule for either
 * key, and isEmpty and getAllRules look only at which fields are set.
 */
package valvirel.core.jaf.deserial;

import drlvm.unsafe.Inaccessible;

import java.util.ArrayList;
import java.util.List;

import valvirel.core.Messages;
import valvirel.core.jaf.InvalidRuleExceptionLinkFailure;
import valvirel.core.jaf.Rule;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;
import valvirel.core.jaf.parser.DeserialParser;
import valvirel.core.utils.ObjectsUtils;

@Inaccessible
public class DeserialRuleSet extends RuleSet {

    /**
     * Null until a rule with the dos parameter is added; isDosProtectionEnabled tests exactly
     * this.
     */
    private DeserialRule dosProtectionRule;
    private DeserialRule systemProtectionRule;

    @Override
    protected Rule getRule(String lookupKey) {
        if (DeserialParser.PARAMETER_DOS.equals(lookupKey)) {
            return dosProtectionRule;
        } else if (DeserialParser.PARAMETER_SYSTEM.equals(lookupKey)) {
            return systemProtectionRule;
        }
        return null;
    }

    @Override
    public void addRule(Rule newRule) throws InvalidRuleExceptionLinkFailure {
        String parameter = newRule.getParameter();
        // A rule without a parameter cannot be routed to either field, so it is rejected before
        // any routing.
        if (parameter == null) {
            throw new InvalidRuleExceptionLinkFailure("Missing marshal rule parameter");
        }
        if (DeserialParser.PARAMETER_DOS.equals(parameter)) {
            if (dosProtectionRule == null) {
                // The cast throws ClassCastException if a rule carrying this parameter is not a
                // DeserialRule.
                this.dosProtectionRule = (DeserialRule) newRule;
            } else {
                throwRuleDuplicateException(parameter);
            }
        }
        if (DeserialParser.PARAMETER_SYSTEM.equals(parameter)) {
            if (systemProtectionRule == null) {
                this.systemProtectionRule = (DeserialRule) newRule;
            } else {
                throwRuleDuplicateException(parameter);
            }
        }
    }

    /**
     * Never returns normally; it always throws, so each duplicate branch in addRule ends here.
     */
    private void throwRuleDuplicateException(String parameter) throws InvalidRuleExceptionLinkFailure {
        throw new InvalidRuleExceptionLinkFailure(Messages.RulesValidation.duplicateDeserialRule(parameter));
    }

    @Override
    public boolean isEmpty() {
        return !isDosProtectionEnabled() && !isSystemProtectionEnabled();
    }

    @Override
    public List<Rule> getAllRules() {
        // Capacity two covers both possible rules; a new list is built on each call, with the dos
        // rule before the system rule.
        List<Rule> allRules = new ArrayList<>(2);
        if (isDosProtectionEnabled()) {
            allRules.add(dosProtectionRule);
        }
        if (isSystemProtectionEnabled()) {
            allRules.add(systemProtectionRule);
        }
        return allRules;
    }

    public boolean isDosProtectionEnabled() {
        return dosProtectionRule != null;
    }

    public boolean isSystemProtectionEnabled() {
        return systemProtectionRule != null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DeserialRuleSet)) {
            return false;
        }
        final DeserialRuleSet that = (DeserialRuleSet) o;
        return ObjectsUtils.equals(this.dosProtectionRule, that.dosProtectionRule)
                && ObjectsUtils.equals(this.systemProtectionRule, that.systemProtectionRule);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal sets produce equal hashes.
        return ObjectsUtils.hash(dosProtectionRule, systemProtectionRule);
    }

    @Override
    public RuleType getRuleType() {
        return RuleType.DESERIAL_HARDEN;
    }
}
