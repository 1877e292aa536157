/*
 * Holds at most one HTTP CSRF same-origin rule and answers the questions asked per request:
 * whether a URI path must be checked, whether a host is always allowed, and whether the rule only
 * detects. addRule first validates the rule's hosts and URI path wildcards and stores nothing
 * unless all pass. It then fills exact and wildcard sets of protected paths, followed by the
 * excluded paths and the allowed hosts. shouldValidateUri reads these sets with exclusions taking
 * priority, and clearRules returns every field to its initial state.
 */
package valvirel.core.armr.http;

import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.constants.ArmrHttpConstants;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.http.ArmrHttp;
import renlera.java.ArmrPrimitives;

import drlvm.unsafe.Inaccessible;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import valvirel.core.Messages;
import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrRuleStorage;
import valvirel.core.config.BuildInfo;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefEventLimits;
import valvirel.core.logging.CefSeverity;
import valvirel.core.utils.DomainNameUtils;
import valvirel.core.utils.NetworkUtils;
import valvirel.core.utils.StringUtils;
import valvirel.core.utils.URIUtils;
import valvirel.core.utils.UriPathWithWildcardLookupTable;
import valvirel.core.utils.UriWildcardLocation;

@Inaccessible
public final class CsrfRuleStorage extends ArmrRuleStorage<ArmrHttp> {

    /**
     * Separates an optional port from a host; it is also passed to String.split, where a colon has
     * no regex meaning.
     */
    private static final String PORT_DELIMITER = ":";

    private static final LogCategory LOG_CATEGORY = LogCategory.CSRF_SAME_ORIGIN;
    private static final boolean DEBUG_BUILD = BuildInfo.isDebugBuild();

    // only support protecting all URIs or a subset of URIs
    private final HashSet<String> uris = new HashSet<>();
    /**
     * Paths that held a wildcard, stored without it but with its location, so match can test
     * request paths against them.
     */
    private final UriPathWithWildcardLookupTable<ArmrHttp> urisWithWildcard = new UriPathWithWildcardLookupTable<>();

    private final HashSet<String> excludedUris = new HashSet<>();
    private final UriPathWithWildcardLookupTable<Object> excludedUrisWithWildcard = new UriPathWithWildcardLookupTable<>();
    /**
     * Set by a bare wildcard or an empty path among the rule's URIs. This includes the
     * empty-string entry getUris supplies when a rule lists none. It is cleared again if an
     * exclusion covers all URIs.
     */
    private boolean validateAllUris;

    /**
     * Lowercased hosts from the rule's hosts option; stays empty, so hasAlwaysAllowedHosts is
     * false, until a rule is added.
     */
    private Set<String> alwaysAllowedHosts = Collections.emptySet();
    /**
     * Non-null only after a rule passed addRule; it makes isEmpty false, and isAllowed and
     * logEvent read it without a null check, so they need a rule to be present.
     */
    private ArmrHttp csrfHttpRule;

    CsrfRuleStorage(ArmrLogger logger) {
        super(logger);
    }

    @Override
    public boolean addRule(ArmrHttp csrfHttpRule) {
        String[] csrfHosts = HttpArmrRuleReader.getCSRFHosts(csrfHttpRule);
        // Hosts are lowercased in place before verification, so the stored set holds lowercase
        // names.
        StringUtils.toLowerCase(csrfHosts);

        // Nothing is stored unless the rule passes every check, so a rejected rule leaves the
        // earlier state untouched.
        if (!verify(csrfHttpRule, csrfHosts)) {
            return false;
        }

        this.csrfHttpRule = csrfHttpRule;
        // URIs go in before exclusions because an exclusion covering all URIs clears the sets
        // filled here; in the other order the protected paths would survive it.
        addUris(csrfHttpRule);
        addExcludedUris(csrfHttpRule);
        alwaysAllowedHosts = new HashSet<>(Arrays.asList(csrfHosts));
        if (DEBUG_BUILD) {
            VMLog.debug(LOG_CATEGORY,
                    "Enabled CSRF Same Origin rule with action: " + csrfHttpRule.getAction().getActionType());
        }
        return true;
    }

    private boolean verify(ArmrHttp csrfHttpRule, String[] csrfHosts) {

        // Any second rule is refused, even an identical one; clearRules must run before another
        // rule can be added.
        if (this.csrfHttpRule != null) {
            logger.logRuleLinkFailure(csrfHttpRule, "Rule duplicate, attempt to add an HTTP CSRF source origin validation rule",
                    CefSeverity.LOW);
            return false;
        }

        // Stops at the first bad host, which is named in the failure log.
        for (String host : csrfHosts) {
            if (!validateIPv4OrDomainWithOptionalPort(host)) {
                logger.logRuleLinkFailure(csrfHttpRule, Messages.RulesValidation.httpCsrfInvalidHost(host),
                        CefSeverity.LOW);
                return false;
            }
        }

        // Both the protected and the excluded paths must pass the wildcard check; the || stops
        // after the first failing list, so only one failure is logged.
        if (!validateUriPathWildcards(csrfHttpRule, HttpArmrRuleReader.getUris(csrfHttpRule))
                || !validateUriPathWildcards(csrfHttpRule, getCsrfConfigurationOptionExcludeAsStrings(csrfHttpRule))) {
            return false;
        }

        return true;
    }

    private boolean validateUriPathWildcards(ArmrHttp rule, String[] paths) {
        for (String path : paths) {
            if (!URIUtils.validateUriPathWildcards(path)) {
                logger.logRuleLinkFailure(rule, Messages.RulesValidation.httpCsrfInvalidPath(path), CefSeverity.LOW);
                return false;
            }
        }
        return true;
    }

    private void addUris(ArmrHttp csrfHttpRule) {
        for (String uri : HttpArmrRuleReader.getUris(csrfHttpRule)) {
            UriWildcardLocation wildcardLocation = URIUtils.findWildcardLocation(uri);

            if (UriWildcardLocation.WILDCARD_ONLY.equals(wildcardLocation)) {
                validateAllUris = true;
                continue;
            }

            // Stored paths are lowercased and stripped of slashes at their ends, the same way
            // shouldValidateUri cleans request paths, so both sides compare alike; a path that
            // ends up empty means all URIs.
            String uriPath = lowercaseAndStripSlash(URIUtils.extractUriPathWithoutWildcards(uri, wildcardLocation));

            if ("".equals(uriPath)) {
                validateAllUris = true;
                continue;
            }

            // Paths without a wildcard go to the exact-match set, and the rest go to the wildcard
            // table.
            if (UriWildcardLocation.NONE.equals(wildcardLocation)) {
                uris.add(uriPath);
            } else {
                urisWithWildcard.add(uriPath, wildcardLocation, csrfHttpRule);
            }
        }
    }

    private String[] getCsrfConfigurationOptionExcludeAsStrings(ArmrHttp csrfHttpRule) {
        return ArmrRuleReader.toStringArray(getCsrfConfigurationOptionExclude(csrfHttpRule));
    }

    /**
     * Scans the CSRF configuration map for the exclude key and returns its list, or ArmrList.EMPTY
     * when the key is absent, so callers can iterate without a null check.
     */
    private ArmrList getCsrfConfigurationOptionExclude(ArmrHttp csrfHttpRule) {
        ArmrObjectIterator _armrObjectIterator = csrfHttpRule.getCsrfConfiguration().getConfigMap().getObjectIterator();
        while (ArmrPrimitives.toJavaBoolean(_armrObjectIterator.hasNext())) {
            ArmrNamedValue _armrNamedValue = (ArmrNamedValue) _armrObjectIterator.next();
            if (ArmrHttpConstants.EXCLUDE_KEY.equals(_armrNamedValue.getName())) {
                return (ArmrList) _armrNamedValue.getArmrObject();
            }
        }

        return ArmrList.EMPTY;
    }

    private void addExcludedUris(ArmrHttp csrfHttpRule) {
        for (String uri : getCsrfConfigurationOptionExcludeAsStrings(csrfHttpRule)) {
            UriWildcardLocation wildcardLocation = URIUtils.findWildcardLocation(uri);

            if (UriWildcardLocation.WILDCARD_ONLY.equals(wildcardLocation)) {
                // A bare wildcard exclusion turns off all URI checks and drops whatever addUris
                // stored.
                allUrisAreExluded();
                continue;
            }

            String uriPath = lowercaseAndStripSlash(URIUtils.extractUriPathWithoutWildcards(uri, wildcardLocation));

            if ("".equals(uriPath)) {
                allUrisAreExluded();
                continue;
            }

            if (UriWildcardLocation.NONE.equals(wildcardLocation)) {
                excludedUris.add(uriPath);
            } else {
                // Only the IS_EXCUDED marker is stored, since shouldValidateUri needs nothing but
                // a non-null match.
                excludedUrisWithWildcard.add(uriPath, wildcardLocation, UriPathWithWildcardLookupTable.IS_EXCUDED);
            }

        }
    }

    /**
     * Only the protected-path state is reset; the exclusion sets are kept, so further exclusions
     * in the same list still add to them.
     */
    private void allUrisAreExluded() {
        validateAllUris = false;
        // clear previous config, even if the exclusion rule contains *.
        uris.clear();
        urisWithWildcard.clear();
    }

    /**
     * Checks only valid format of said IP and port, not the actual values.
     */
    static boolean validateIPv4OrDomainWithOptionalPort(String ip) {

        String domainOrIP = ip;

        if (ip.contains(PORT_DELIMITER)) {

            // Rejects ":80" and "host:"; the trailing case needs this check because split drops
            // trailing empty strings and would otherwise leave just "host".
            if (ip.startsWith(PORT_DELIMITER) || ip.endsWith(PORT_DELIMITER)) {
                return false;
            }

            String[] ipAndPort = ip.split(PORT_DELIMITER);

            // More than one colon, as in "a:b:c" or an IPv6 address, gives over two parts and is
            // refused.
            if (ipAndPort.length > 2) {
                return false;
            }

            if (ipAndPort.length == 2 && !StringUtils.isUnsignedInteger(ipAndPort[1])) {
                return false;
            }

            domainOrIP = ipAndPort[0];
        }

        return NetworkUtils.isValidIPv4Address(domainOrIP) || NetworkUtils.isValidDomainName(domainOrIP);
    }

    /**
     * Exclusions win: an excluded path is never validated, even when validateAllUris is set or the
     * path is also listed as protected. The request path is cleaned like the stored ones, so
     * "/API/users/" meets a stored "api/users".
     */
    public boolean shouldValidateUri(String gvUri) {
        String cleanedUri = lowercaseAndStripSlash(gvUri);

        if (excludedUris.contains(cleanedUri) || excludedUrisWithWildcard.match(cleanedUri) != null) {
            return false;
        }

        return validateAllUris || uris.contains(cleanedUri) || urisWithWildcard.match(cleanedUri) != null;
    }

    private static String lowercaseAndStripSlash(String uri) {
        return StringUtils.trimCharacter(uri.toLowerCase().trim(), '/');
    }

    Set<String> getHosts() {
        return alwaysAllowedHosts;
    }

    public boolean hasAlwaysAllowedHosts() {
        return !alwaysAllowedHosts.isEmpty();
    }

    /**
     * True for any action other than protect, so a rule that only detects lets the request
     * through.
     */
    public boolean isAllowed() {
        return csrfHttpRule.getAction().getActionType() != ArmrActionType.PROTECT;
    }

    public boolean isAllowedHost(String host) {
        // An exact match is tried first; otherwise the host passes if DomainNameUtils places it in
        // the domain of any allowed host. With an empty set the result is false.
        if (alwaysAllowedHosts.contains(host)) {
            return true;
        }

        for (String allowedHost : alwaysAllowedHosts) {
            if (DomainNameUtils.isUrlInDomain(host, allowedHost)) {
                return true;
            }
        }

        if (DEBUG_BUILD) {
            VMLog.debug(LOG_CATEGORY, "Host header not in allowed hosts=" + host);
        }

        return false;
    }

    /**
     * Either header array may be null and is then left out of the event; empty values inside are
     * dropped when the values are joined with commas.
     */
    public void logEvent(String reason, String[] headerOrigins, String[] headerTargets) {
        if (!ArmrRuleReader.shouldLog(csrfHttpRule)) {
            return;
        }

        final CefEvent cefEvent = logger.buildRuleExecutionEvent(csrfHttpRule, "CSRF Same Origin",
                CefEventLimits.isAboveLimit(csrfHttpRule));

        cefEvent.addExtension("reason", reason);
        if (headerOrigins != null) {
            cefEvent.addExtension("httpHeadersOrigin", StringUtils.joinNoEmptyValues(headerOrigins, ","));
        }

        if (headerTargets != null) {
            cefEvent.addExtension("httpHeadersTarget", StringUtils.joinNoEmptyValues(headerTargets, ","));
        }

        cefEvent.commit();
    }

    @Override
    public boolean isEmpty() {
        return csrfHttpRule == null;
    }

    /**
     * Returns every field to its initial state, after which verify no longer sees a duplicate and
     * addRule can accept a new rule.
     */
    void clearRules() {
        uris.clear();
        urisWithWildcard.clear();
        excludedUris.clear();
        excludedUrisWithWildcard.clear();
        alwaysAllowedHosts = Collections.emptySet();
        validateAllUris = false;
        csrfHttpRule = null;
    }

}
