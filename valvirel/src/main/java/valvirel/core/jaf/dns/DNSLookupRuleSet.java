/*
 * Maps hostnames to DNS lookup rules. Rules with exact parameters go into a map and the single "*"
 * rule into its own field. A set of hosts built at construction from the system name servers, the
 * localhost labels and configured controller hosts is exempt from parent-domain and wildcard
 * rules. getRule normalizes the hostname, then tries an exact rule, the exempt set, the longest
 * matching parent domain and finally the wildcard, in that order.
 */
package valvirel.core.jaf.dns;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import valvirel.core.Messages;
import valvirel.core.config.ControllerModeChecker;
import valvirel.core.config.Flag;
import valvirel.core.jaf.InvalidRuleExceptionLinkFailure;
import valvirel.core.jaf.Rule;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;
import valvirel.core.utils.ObjectsUtils;

import sun.net.dns.ResolverConfiguration;

public class DNSLookupRuleSet extends RuleSet {

    /**
     * Keys are rule parameters, already lowercased by the DNSLookupRule constructor, so they match
     * the lowercased hostnames built in getRule.
     */
    private HashMap<String, DNSLookupRule> rulesMap = new HashMap<>();
    private DNSLookupRule wildcardRule;
    private final HashSet<String> alwaysAllowedLookupHosts = new HashSet<>();

    public DNSLookupRuleSet() {
        this.alwaysAllowedLookupHosts.addAll(getAlwaysAllowedDNSServers());
        this.alwaysAllowedLookupHosts.addAll(Arrays.asList(LocalhostLabel.ALL_LABELS));
        this.alwaysAllowedLookupHosts.addAll(getMcHosts());
    }

    @Override
    protected Rule getRule(String hostname) {
        if (hostname == null || hostname.length() == 0) {
            return null;
        }

        // Lowercasing and dropping trailing dots makes "Example.COM.." look up as "example.com".
        hostname = hostname.toLowerCase().replaceAll("\\.+$", "");
        // An exact rule wins even for an always-allowed host, so a rule for "localhost" still
        // applies.
        Rule rule = rulesMap.get(hostname);
        if (rule != null) {
            return rule;
        }

        if (alwaysAllowedLookupHosts.contains(hostname)) {
            // Returning null means no rule, which DNSLookupBackend treats as an allowed lookup.
            return null;
        }

        // need subdomain lookup before returning wildcard rule
        String mostSpecificHostname = findMostSpecificSubdomain(hostname, rulesMap.keySet());
        if (mostSpecificHostname != null) {
            DNSLookupRule specificRule = rulesMap.get(mostSpecificHostname);
            if (specificRule != null) {
                return specificRule;
            }
        }

        // May be null when no "*" rule was added.
        return wildcardRule;
    }

    @Override
    public void addRule(Rule rule) throws InvalidRuleExceptionLinkFailure {
        if (!(rule instanceof DNSLookupRule)) {
            // Other rule types fail with an unchecked exception, not
            // InvalidRuleExceptionLinkFailure.
            throw new IllegalArgumentException("Invalid rule type");
        }
        DNSLookupRule dnsLookupRule = (DNSLookupRule) rule;

        // "*" never enters rulesMap, so it is never matched as a domain suffix.
        if (DNSLookupRule.DEFAULT_PARAMETER.equals(dnsLookupRule.getParameter())) {
            if (wildcardRule != null) {
                throw makeDuplicateParameterException(rule.getParameter());
            }
            wildcardRule = dnsLookupRule;
        } else {
            if (rulesMap.get(dnsLookupRule.getParameter()) != null) {
                throw makeDuplicateParameterException(rule.getParameter());
            }
            rulesMap.put(dnsLookupRule.getParameter(), dnsLookupRule);
        }
    }

    private InvalidRuleExceptionLinkFailure makeDuplicateParameterException(String parameter) {
        // Builds the exception without throwing it; each call site in addRule writes the throw.
        return new InvalidRuleExceptionLinkFailure(Messages.RulesValidation.duplicateDnsLookupRule(parameter));
    }

    @Override
    public boolean isEmpty() {
        return wildcardRule == null && rulesMap.isEmpty();
    }

    @Override
    public List<Rule> getAllRules() {
        // Map values come in unspecified HashMap order and the wildcard, if any, comes last; the
        // returned view cannot be modified.
        List<Rule> allRules = new ArrayList<>(rulesMap.values());
        if (wildcardRule != null) {
            allRules.add(wildcardRule);
        }
        return Collections.unmodifiableList(allRules);
    }

    enum LocalhostLabel {
        LOCALHOST("localhost"),
        LOCALHOST_IP("127.0.0.1"),
        LOCALHOST_IPV6("0:0:0:0:0:0:0:1");

        static String[] ALL_LABELS = {LOCALHOST.label, LOCALHOST_IP.label, LOCALHOST_IPV6.label};

        private final String label;

        LocalhostLabel(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * @param lookupParam lookup rule parameter; assumed to be lowercase
     * @param parameters  all rule parameters for DNS lookup
     * @return most specific rule parameter that is a subdomain to the lookup rule parameter
     */
    static String findMostSpecificSubdomain(String lookupParam, Collection<String> parameters) {
        // Only parameters strictly shorter than the lookup can be parent domains; an equal-length
        // exact match is found earlier by the map lookup in getRule.
        List<String> potentialParameters = new ArrayList<>(parameters.size());
        for (String param : parameters) {
            if (param.length() < lookupParam.length()) {
                potentialParameters.add(param);
            }
        }

        final int firstRemovalIndex = lookupParam.length() - 1;
        Iterator<String> it = potentialParameters.iterator();
        while (it.hasNext()) {
            String param = it.next();
            // A candidate survives only if it is a suffix and the character just before it is a
            // dot. For "b.a.example.com" (length 15), "a.example.com" (13) checks index 14 - 13 =
            // 1, a dot, and stays; for "notexample.com" (14), "example.com" (11) checks index 2, a
            // 't', and is dropped.
            if (!lookupParam.endsWith(param)) {
                it.remove();
            } else if ('.' != lookupParam.charAt(firstRemovalIndex - param.length())) {
                it.remove();
            }
        }

        if (potentialParameters.size() == 0) {
            return null;
        } else if (potentialParameters.size() == 1) {
            return potentialParameters.get(0);
        } else {
            // Among surviving suffixes the longest is the nearest parent, so "a.example.com" beats
            // "example.com".
            return getLongestString(potentialParameters);
        }
    }

    private static String getLongestString(Collection<String> strings) {
        int maxLength = 0;
        String longest = null;
        for (String s : strings) {
            if (s.length() > maxLength) {
                maxLength = s.length();
                longest = s;
            }
        }
        return longest;
    }

    private List<String> getAlwaysAllowedDNSServers() {
        // Name server addresses from the system resolver configuration, read through the JDK's
        // internal sun.net.dns API.
        return ResolverConfiguration.open().nameservers();
    }

    private Set<String> getMcHosts() {
        // Returns an empty set unless the controller flag is on. The controller host is added only
        // when the user set it, and the Elasticsearch host only when the user set it and the mode
        // is not portal; both are lowercased to match normalized lookups.
        if (Flag.getBoolean("oceanic.ControllerPresent")) {
            Set<String> hosts = new HashSet<>(2);
            if (Flag.isSpecifiedByUser("oceanic.ControllerHost")) {
                hosts.add(Flag.getValueLowerCase("oceanic.ControllerHost"));
            }
            if (!ControllerModeChecker.isPortal() && Flag.isSpecifiedByUser("oceanic.ElasticsearchHost")) {
                hosts.add(Flag.getValueLowerCase("oceanic.ElasticsearchHost"));
            }
            return hosts;
        }
        return Collections.emptySet();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DNSLookupRuleSet)) {
            return false;
        }
        final DNSLookupRuleSet that = (DNSLookupRuleSet) o;
        // The always-allowed hosts take no part in equality or hashing; only the wildcard and the
        // map do.
        return ObjectsUtils.equals(this.wildcardRule, that.wildcardRule)
                && this.rulesMap.equals(that.rulesMap);
    }

    @Override
    public int hashCode() {
        return ObjectsUtils.hash(wildcardRule, rulesMap);
    }

    @Override
    public RuleType getRuleType() {
        return RuleType.NETWORK_DNS;
    }
}
