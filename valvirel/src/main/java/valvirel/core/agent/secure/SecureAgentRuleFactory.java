/*
 * Builds the rule sets and rules the secure agent understands. createRuleSetImpl maps each
 * supported RuleType straight to a set class. createRuleImpl first switches on the type's category
 * and, for FILE and NETWORK, on the exact type. Anything unmatched ends in
 * IllegalArgumentException.
 */
package valvirel.core.agent.secure;

import renlera.api.core.ArmrActionableRule;

import drlvm.unsafe.Inaccessible;

import valvirel.core.jaf.Action;
import valvirel.core.jaf.FileExecRule;
import valvirel.core.jaf.FileNativeRule;
import valvirel.core.jaf.HeaderRule;
import valvirel.core.jaf.HeaderRuleSet;
import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.Rule;
import valvirel.core.jaf.RuleFactory;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;
import valvirel.core.jaf.XSSHTMLRule;
import valvirel.core.jaf.XSSHTMLRuleSet;
import valvirel.core.jaf.deserial.DeserialRule;
import valvirel.core.jaf.deserial.DeserialRuleSet;
import valvirel.core.jaf.dns.DNSLookupRule;
import valvirel.core.jaf.dns.DNSLookupRuleSet;
import valvirel.core.jaf.path.PathTraversalRule;
import valvirel.core.jaf.path.PathTraversalRuleSet;
import valvirel.core.jaf.search.FileRuleTree;
import valvirel.core.jaf.search.NativeRuleTree;

@Inaccessible
public class SecureAgentRuleFactory extends RuleFactory
{
    @Override
    protected RuleSet createRuleSetImpl(RuleType ruleType)
    {
        switch (ruleType) {
        case FILE_EXEC:
            return new FileRuleTree();
        case FILE_NATIVE:
            return new NativeRuleTree();
        case NETWORK_DNS:
            return new DNSLookupRuleSet();
        case NETWORK_TCPTOSSL:
            // The TCP-to-SSL and TLS-upgrade types get an empty set, and neither appears among the
            // exact types createRuleImpl matches, so a rule set can exist for them even where
            // building a single rule reaches the final throw.
            return RuleSet.empty(RuleType.NETWORK_TCPTOSSL);
        case NETWORK_TLSUPGRADE:
            return RuleSet.empty(RuleType.NETWORK_TLSUPGRADE);
        case XSS_HTML:
            return new XSSHTMLRuleSet();
        case PATH_TRAVERSAL:
            return new PathTraversalRuleSet();
        case HEADER_SERVLET:
            return new HeaderRuleSet();
        case DESERIAL_HARDEN:
            return new DeserialRuleSet();
        default:
            throw new IllegalArgumentException("Unsupported RuleType: " + ruleType);
        }
    }

    @Override
    protected Rule createRuleImpl(RuleType ruleType, String name, Action action, Rule parent,
            ArmrActionableRule ar) throws InvalidRuleException
    {
        switch (ruleType.getCategory()) {
        case FILE:
            switch (ruleType) {
            case FILE_EXEC:
                // Only the two file rule types receive the parent rule; the DNS, XSS, path, header
                // and deserial rules are built without it.
                return new FileExecRule(name, action, parent, ar);
            case FILE_NATIVE:
                return new FileNativeRule(name, action, parent, ar);
            default:
                // Breaking here rather than returning sends a FILE-category type other than these
                // two to the shared throw after the outer switch.
                break;
            }
            break;

        case NETWORK:
            switch (ruleType) {
            case NETWORK_DNS:
                return new DNSLookupRule(name, action, ar);
            default:
                break;
            }
            break;

        // For the categories below, the category alone decides the rule class, whatever the exact
        // RuleType.
        case XSS:
            return new XSSHTMLRule(name, action, ar);

        case PATH:
            return new PathTraversalRule(name, action, ar);
            
        case HEADER:
            return new HeaderRule(name, action, ar);
            
        case DESERIAL:
            return new DeserialRule(name, action, ar);

        default:
            // do nothing
            break;
        }
        throw new IllegalArgumentException("Unsupported RuleType: " + ruleType);
    }
}
