package valvirel.core.jaf.redirect;

import renlera.api.core.ArmrRuleType;

import drlvm.unsafe.Inaccessible;

import java.net.URI;
import java.net.URISyntaxException;

import valvirel.core.armr.ArmrRules;
import valvirel.core.armr.http.HttpRuleStorage;
import valvirel.core.armr.http.OpenRedirectRuleWrapper;
import valvirel.core.armr.http.OpenRedirectStorage;
import valvirel.core.tainting.TaintBackend;
import valvirel.core.tainting.TaintData;
import valvirel.core.utils.NetworkUtils;
import valvirel.core.utils.StringUtils;

@Inaccessible
public class RedirectBackend {

    private static final String[] DANGEROUS_PREFIXES = {"http:", "https:"};

    /**
     * Here true means block: isRedirectAttack returns true only for a detected attack whose rule
     * does not allow it.
     */
    public static final boolean ATTACK = true;
    public static final boolean NO_ATTACK = false;

    // API

    public boolean isRuleEnabled() {
        OpenRedirectStorage openRedirectStorage = getOpenRedirectStorage();
        return isRuleEnabled(openRedirectStorage);
    }

    private boolean isRuleEnabled(OpenRedirectStorage ruleStorage) {
        if (ruleStorage == null) return false;
        return !ruleStorage.isEmpty();
    }

    public OpenRedirectStorage getOpenRedirectStorage() {
        HttpRuleStorage httpRuleStorage = (HttpRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.HTTP);
        if (httpRuleStorage == null) return null;

        return httpRuleStorage.getOpenRedirectStorage();
    }


    public boolean isRedirectAttack(String location, String sourceUrl, String auditEventType, String originHostName) {
        if (location == null || location.length() == 0) return NO_ATTACK;

        String trimmedLocation = location.trim();
        if (trimmedLocation.length() == 0) return NO_ATTACK;

        // The location must be tainted.
        if (!TaintBackend.isTainted(trimmedLocation)) return NO_ATTACK;

        OpenRedirectStorage openRedirectStorage = getOpenRedirectStorage();
        if (!isRuleEnabled(openRedirectStorage)) return NO_ATTACK;

        // Falls back to originHostName when no host can be parsed; that case then counts as a
        // same-host redirect.
        String hostName = getHostName(trimmedLocation, originHostName);
        OpenRedirectRuleWrapper ruleWrapper = openRedirectStorage.getRuleWrapper(hostName);
        if (ruleWrapper == null) return NO_ATTACK;

        boolean isAttack = checkExternalRedirectAttack(ruleWrapper, hostName, sourceUrl, originHostName);
        if (isAttack) {
            ruleWrapper.logEvent(
                    trimmedLocation,
                    TaintData.getTaintData(hostName, ruleWrapper.getTaintSources()),
                    sourceUrl, auditEventType, originHostName);
            // The event is logged even when the rule allows the redirect.
            return !ruleWrapper.isAllowed();
        }

        return NO_ATTACK;
    }

    private boolean checkExternalRedirectAttack(OpenRedirectRuleWrapper ruleWrapper, String hostName,
                                                String sourceUrl, String originHostName) {

        // A same-host redirect, compared without case, is internal; this also covers the fallback
        // host.
        if (hostName.equalsIgnoreCase(originHostName)) return NO_ATTACK;
        if (hostName.equals(sourceUrl)) return NO_ATTACK;

        // If is not tainted with any of the configured taint sources, then it can't be a redirect attack.
        if (!TaintData.isTaintedWithAnyOfTaintSources(hostName, ruleWrapper.getTaintSources())) return NO_ATTACK;

        // With subdomain exclusion, an attack is reported only when NetworkUtils.isSameRootDomain
        // says the root domains differ.
        if (ruleWrapper.shouldExcludeSubdomains()) {
            // If the root domains of 2 domains are the same, we shouldn't flag it as an attack.
            return !NetworkUtils.isSameRootDomain(originHostName, hostName);
        }

        return ATTACK;
    }

    /**
     * Get hostName from the given location.
     * If it is a valid url, use URI class, and extract the host name.
     * If it is not a valid url, but it starts with http: or https:, take the rest
     * of the location from its first letter or digit (or an earlier '%') as host name.
     * If neither works, use the originHostName.
     */
    protected String getHostName(String location, String originHostName) {
        String hostName = null;

        try {
            URI uri = new URI(location);
            // URI.getHost() returns null for relative references and for authorities that are not
            // parsed as server-based.
            hostName = uri.getHost();
        } catch (URISyntaxException e) {
            // Ignore
        }

        // If the initial location is not a valid URI, we try to parse it
        // it as host lite.
        if (hostName == null) {
            // Match against scheme prefixes, since URI parsing failed above.
            String scheme = dangerousPrefixMatchInRedirectLocation(location);
            if (scheme != null) {
                // Try to verify whether the location contains a full URL or just the host name.
                int index = StringUtils.indexOfFirstLetterOrDigit(location, scheme.length());
                if (index > -1) {
                    int start = index;
                    // Search for a '%' after the scheme.
                    index = location.indexOf('%', scheme.length());
                    if (index > -1) {
                        // Start at the '%' if it comes earlier.
                        start = Math.min(start, index);
                    }
                    hostName = location.substring(start);
                }
            }
        }

        if (hostName != null) {
            hostName = propagateURLTaintDataToHost(location, hostName);
        } else {
            // A location that cannot be parsed and has no http or https prefix falls back to the
            // origin host.
            hostName = originHostName;
        }

        return hostName;
    }

    private static String dangerousPrefixMatchInRedirectLocation(String location) {
        // Verify if the location contains any of the dangerous scheme prefix.
        for (String prefix : DANGEROUS_PREFIXES) {
            // Matched without case and only at position 0; the caller has already trimmed leading
            // whitespace.
            if (location.regionMatches(true, 0, prefix, 0,
                    prefix.length())) {
                return prefix;
            }
        }
        return null;
    }

    /**
     * Propagate taint data from complete url to extracted host name.
     */
    private String propagateURLTaintDataToHost(String completeURL, String origHostName) {
        int offset = completeURL.indexOf(origHostName);
        if (offset > 0) {
            TaintData[] hostNameTaintData = TaintBackend.getTaintData(completeURL);
            if (TaintBackend.isTainted(hostNameTaintData, offset, offset + origHostName.length())) {
                TaintData[] subArray = TaintBackend.copyOf(hostNameTaintData, offset, origHostName.length());
                return TaintBackend.newTaintedString(origHostName, subArray);
            }
        }
        return origHostName;
    }
}
