/*
 * Defines a DNS lookup rule whose parameter is a domain name, an IPv4 address, the IPv6 loopback
 * label or the "*" wildcard. The parameter is normalized and checked on construction, and the rule
 * logs a CEF event for each lookup it handles when logging is on.
 */
package valvirel.core.jaf.dns;

import renlera.api.core.ArmrActionableRule;

import drlvm.unsafe.Inaccessible;

import valvirel.core.jaf.Action;
import valvirel.core.jaf.BaseRule;
import valvirel.core.jaf.InvalidRuleExceptionLinkFailure;
import valvirel.core.jaf.InvalidRuleParameterExceptionLinkFailure;
import valvirel.core.logging.CefEvent;
import valvirel.core.utils.NetworkUtils;

@Inaccessible
public class DNSLookupRule extends BaseRule {

    public static final String DEFAULT_PARAMETER = "*";

    private final static int MAX_ALLOWED_LENGTH = 253;

    public DNSLookupRule(String parameter, Action action, ArmrActionableRule repRule) throws InvalidRuleExceptionLinkFailure {
        // Trimming and lowercasing first means "  Example.COM " is stored and validated as
        // "example.com"; a null parameter fails here with NullPointerException.
        super(parameter.trim().toLowerCase(), action, repRule);
        if (!isParameterValid(this.parameter)) {
            throw new InvalidRuleParameterExceptionLinkFailure(this.parameter);
        }
    }

    static boolean isParameterValid(String parameter) {
        // Length must be 1 to 252 characters, since a length of 253 fails the strict comparison.
        return parameter.length() != 0
                && parameter.length() < MAX_ALLOWED_LENGTH
                && (
                parameter.equals(DEFAULT_PARAMETER)
                        || parameter.equals(DNSLookupRuleSet.LocalhostLabel.LOCALHOST_IPV6.getLabel())
                        || NetworkUtils.isValidDomainName(parameter)
                        || NetworkUtils.isValidIPv4Address(parameter)
        );
    }

    void logDNSLookupEvent(String hostname) {
        if (!shouldLog) {
            return;
        }
        CefEvent cef = makeCefEvent(hostname);
        cef.addExtension("hostname", hostname);
        cef.commit();
    }
}
