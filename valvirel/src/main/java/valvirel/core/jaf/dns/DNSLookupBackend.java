/*
 * Decides whether a DNS lookup of a hostname may proceed, using the NETWORK_DNS rule set. A lookup
 * is allowed when that set is empty or holds no rule for the host; otherwise the matching rule
 * logs the lookup and its isAllowed result decides.
 */
package valvirel.core.jaf.dns;

import drlvm.unsafe.Inaccessible;

import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;

@Inaccessible
public class DNSLookupBackend {

    private DNSLookupBackend() {
    }

    public static DNSLookupBackend getBackend() {
        return new DNSLookupBackend();
    }

    public boolean isRuleEnabled() {
        return !RuleSet.getRuleSet(RuleType.NETWORK_DNS).isEmpty();
    }

    public boolean isLookupAllowed(String hostname) {
        if (!isRuleEnabled()) {
            return true;
        }
        final DNSLookupRule rule = getRule(hostname);
        if (rule == null) {
            return true;
        }
        rule.logDNSLookupEvent(hostname);
        return rule.isAllowed();
    }

    private DNSLookupRule getRule(String hostname) {
        // The cast assumes the set registered for NETWORK_DNS is a DNSLookupRuleSet.
        return (DNSLookupRule) ((DNSLookupRuleSet) RuleSet.getRuleSet(RuleType.NETWORK_DNS)).getRule(hostname);
    }
}
