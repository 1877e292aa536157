/*
 * Exposes the HEADER_SERVLET rule set: whether it holds any rules, and its rules as an array after
 * casting the registered set to HeaderRuleSet.
 */
package valvirel.core.jaf.header;

import drlvm.unsafe.Inaccessible;

import valvirel.core.jaf.HeaderRule;
import valvirel.core.jaf.HeaderRuleSet;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;

@Inaccessible
public class HeaderBackend {

    public boolean isRuleEnabled() {
        return !RuleSet.getRuleSet(RuleType.HEADER_SERVLET).isEmpty();
    }

    public HeaderRule[] getRulesArray() {
        return ((HeaderRuleSet) RuleSet.getRuleSet(RuleType.HEADER_SERVLET)).getRulesArray();
    }
}
