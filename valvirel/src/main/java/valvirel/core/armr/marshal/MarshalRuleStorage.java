/*
 * Holds at most one external-entity marshal rule with a protect or detect action and one with an
 * allow action, and reports which of them applies to a parsed XML construct. addRule validates
 * each rule's URI and limit settings before placing it in one of the two fields. The lookup
 * methods read those fields for an external entity's URI, a circular entity, a reference count or
 * an expansion length, and return null when no rule applies. clear releases per-rule event limits,
 * commit logs the stored rules, and log emits a CEF event for a rule that fired.
 */
package valvirel.core.armr.marshal;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.core.ArmrRuleType;
import renlera.api.marshal.ArmrMarshal;
import renlera.api.marshal.ExternalXmlEntityConfig;
import renlera.java.ArmrPrimitives;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import valvirel.core.armr.ArmrBoundedRuleStorage;
import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrRules;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefEventLimits;
import valvirel.core.logging.CefSeverity;
import valvirel.core.security.xml.DTD;
import valvirel.core.security.xml.Entity;
import valvirel.core.security.xml.Externable;
import valvirel.core.servlet.ServletServiceEvent;
import valvirel.core.utils.ObjectsUtils;
import valvirel.core.utils.URIUtils;

public class MarshalRuleStorage extends ArmrBoundedRuleStorage<ArmrMarshal> {

    public MarshalRuleStorage(final ArmrLogger logger) {
        super(logger);
    }

    /**
     * True when either rule slot is filled; isExternalXmlEnabled relies on this.
     */
    public boolean hasXXEConfiguration() {
        return hasProtectDetectXXERule() || hasAllowXXERule();
    }

    private boolean hasProtectDetectXXERule() {
        return protectDetectXXERule != null;
    }

    private boolean hasAllowXXERule() {
        return allowXXERule != null;
    }

    /**
     * Returns the configured XXE rule which has been configured for the external entity or null if not configured
     * @param entity the external entity under consideration
     * @return the configured rule whose 'uri' match the external entity being checked
     */
    public ArmrMarshal getXXERuleForExternable(Externable entity) {
        if ((!hasAllowXXERule()) && (!hasProtectDetectXXERule())) {
            return null;
        }

        if (!entity.getSource().isExternal()) {
            return null;
        }
        String url = entity.getSource().getUri();
        // Local .dtd files and hosts under a trusted domain are never matched, even if a rule
        // names them, because this check comes before the URI sets.
        if (isTrustableURI(url)) {
            return null;
        }

        Set<String> allowRules = getConfiguredUris(allowXXERule);
        if (allowRules.contains(ANY_URI) || allowRules.contains(url)) {
            return allowXXERule;
        }
        Set<String> protectRules = getConfiguredUris(protectDetectXXERule);
        if (protectRules.contains(ANY_URI) || protectRules.contains(url)) {
            return protectDetectXXERule;
        }

        return null;
    }

    public ArmrMarshal getXXERuleForCircularEntity(DTD dtd, Entity dirtyEntity) {
        if (!hasProtectDetectXXERule()) {
            return null;
        }

        // The DTD decides circularity; only the protect/detect rule handles it.
        if (!dtd.isCircularEntity(dirtyEntity)) {
            return null;
        }

        return protectDetectXXERule;
    }

    public ArmrMarshal getXXERuleForRefCount(long refCount) {
        if (!hasProtectDetectXXERule()) {
            return null;
        }

        if (refCount <= 0) {
            return null;
        }

        // For the protect/detect rule an unset or non-positive limit reads as 0, so any positive
        // count triggers. With a limit of 10, a count of 10 returns null and 11 returns the rule.
        // The -1 case cannot occur here, because this field is assigned only for protect/detect
        // actions.
        long refLimit = getConfiguredReferenceLimit(protectDetectXXERule);
        if ((refLimit > -1) && (refCount > refLimit)) {
            return protectDetectXXERule;
        }

        return null;
    }

    public ArmrMarshal getXXERuleForExpansionLength(long expansionLength) {
        if (!hasProtectDetectXXERule()) {
            return null;
        }

        if (expansionLength <= 0) {
            return null;
        }

        // Same scheme as the reference limit: with no configured limit the value is 0, so any
        // expansion longer than zero is reported.
        long expansionLimit = getConfiguredExpansionLimit(protectDetectXXERule);
        if ((expansionLimit > -1) && (expansionLength > expansionLimit)) {
            return protectDetectXXERule;
        }

        return null;
    }

    @Override
    public ArmrRuleType getRuleType() {
        return ArmrRuleType.MARSHAL;
    }

    @Override
    public void clear() {
        // Limits that CefEventLimits keeps for each stored rule are cleared before the field is
        // reset.
        if (hasProtectDetectXXERule()) {
            CefEventLimits.clear(protectDetectXXERule);
            this.protectDetectXXERule = null;
        }
        if (hasAllowXXERule()) {
            CefEventLimits.clear(allowXXERule);
            this.allowXXERule = null;
        }
    }

    @Override
    public boolean commit() {
        // Commit only logs the linked rules and reports success even when nothing is stored.
        if (hasProtectDetectXXERule()) {
            logger.logRuleLink(protectDetectXXERule);
        }
        if (hasAllowXXERule()) {
            logger.logRuleLink(allowXXERule);
        }
        return true;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof MarshalRuleStorage)) {
            return false;
        }

        final MarshalRuleStorage other = (MarshalRuleStorage)obj;
        return ObjectsUtils.equals(this.protectDetectXXERule, other.protectDetectXXERule) &&
               ObjectsUtils.equals(this.allowXXERule, other.allowXXERule);
    }

    @Override
    public int hashCode() {
        return ObjectsUtils.hash(this.protectDetectXXERule, this.allowXXERule);
    }

    @Override
    public boolean isEmpty() {
        return this.protectDetectXXERule == null && this.allowXXERule == null;
    }

    // at most one rule with an allow action and one with a protect/detect action are kept
    @Override
    public boolean addRule(final ArmrMarshal rule) {
        final ExternalXmlEntityConfig externalEntityConfig = rule.getExternalXmlEntityConfig();

        // rules without an external entity configuration are not stored
        if (externalEntityConfig == null) {
            return false;
        }

        // Allow rules must name URIs and carry no limits; other actions must not name URIs. All
        // checks run before a slot is written, so a rejected rule leaves the storage unchanged.
        final boolean rule_allowed = ArmrRuleReader.isAllowed(rule.getAction().getActionType());
        if (rule_allowed) {
            // Only a single rule can have an allow action
            if (hasAllowXXERule()) {
                logger.logRuleLinkFailure(rule, "Rule duplicate, attempted to add another Marshal rule with an action of allow", CefSeverity.LOW);
                return false;
            }
            if (ArmrRuleReader.armrListSizeIsZero(externalEntityConfig.getUris())) {
                // required 'uri' configuration which is allowed is missing
                logger.logRuleLinkFailure(rule, "Rule misconfiguration, rule should define at least one 'uri' which is allowed", CefSeverity.LOW);
                return false;
            }
            if (ArmrRuleReader.armrIntegerGreaterThanZero(externalEntityConfig.getReferenceLimit()) ||
                    ArmrRuleReader.armrIntegerGreaterThanZero(externalEntityConfig.getReferenceExpansionLimit())) {
                // 'reference-limit' or 'reference-expansion' defined in rule with an allow action
                logger.logRuleLinkFailure(rule, "Rule misconfiguration, do not add 'reference-limit' or 'reference-expansion-limit' configuration to Marshal rule with an action of allow", CefSeverity.LOW);
                return false;
            }
        } else {
            // Only a single rule can have a protect/detect action
            if (hasProtectDetectXXERule()) {
                logger.logRuleLinkFailure(rule, "Rule duplicate, attempted to add another Marshal rule with an action of protect/detect", CefSeverity.LOW);
                return false;
            }

            if (ArmrRuleReader.armrListSizeGreaterThanZero(externalEntityConfig.getUris())) {
                logger.logRuleLinkFailure(rule, "Rule misconfiguration, do not add 'uri' configuration to Marshal rule with an action of protect/detect", CefSeverity.LOW);
                return false;
            }
        }

        // Marshal rules are only applied if they define an external entity configuration of some description
        boolean rule_meaningful = ArmrRuleReader.armrListSizeGreaterThanOrEqualToZero(externalEntityConfig.getUris()) ||
                                  ArmrRuleReader.armrIntegerGreaterThanOrEqualToZero(externalEntityConfig.getReferenceLimit()) ||
                                  ArmrRuleReader.armrIntegerGreaterThanOrEqualToZero(externalEntityConfig.getReferenceExpansionLimit());
        if (!rule_meaningful) {
            return false;
        }

        // A rule whose action is neither allow nor protect/detect passes the checks above but is
        // not stored, and false is returned.
        if (ruleHasProtectOrDetectAction(rule)) {
            this.protectDetectXXERule = rule;
            return true;
        } else if (rule_allowed) {
            this.allowXXERule = rule;
            return true;
        }

        return false;
    }

    public void log(ArmrMarshal appliedRule, String reason, String alert) {
        // A rule not marked for logging produces no event. Otherwise the event is flagged when
        // CefEventLimits reports the rule above its limit. It carries the reason, the payload, and
        // the local address and port of the current request.
        if (!ArmrRuleReader.shouldLog(appliedRule)) {
            return;
        }

        final CefEvent cefEvent = logger.buildRuleExecutionEvent(appliedRule, DEFAULT_MESSAGE, CefEventLimits.isAboveLimit(appliedRule));
        cefEvent.addExtension("reason", reason);
        cefEvent.addExtension("payload", alert);
        cefEvent.addExtension("localIpAddress", ServletServiceEvent.getCurrentRequestLocalAddress());
        cefEvent.addExtension("localPort", ServletServiceEvent.getCurrentRequestLocalPort());
        cefEvent.commit();
    }

    public static MarshalRuleStorage getRuleStorage() {
        // Fetches the storage registered for MARSHAL rules; isExternalXmlEnabled treats a missing
        // storage as disabled.
        return (MarshalRuleStorage)ArmrRules.getRulesFor(ArmrRuleType.MARSHAL);
    }

    public static boolean isExternalXmlEnabled() {
        MarshalRuleStorage ruleStorage = MarshalRuleStorage.getRuleStorage();
        return ruleStorage != null && ruleStorage.hasXXEConfiguration();
    }

    /** Return the set of URIs that have been configured in the rule. If no 'uri' is configured, a rule with a
     *  protect/detect action matches any URI, any other rule matches none.
     */
    private static Set<String> getConfiguredUris(ArmrMarshal rule) {
        // Shared immutable sets are returned for the null and no-URI cases, so callers must not
        // modify the result.
        if (rule == null) {
            return EMPTY_URI_SET;
        }

        ArmrList listOfUris = rule.getExternalXmlEntityConfig().getUris();

        if (!ArmrRuleReader.armrListSizeGreaterThanZero(listOfUris)) {
            return ruleHasProtectOrDetectAction(rule) ? ANY_URI_SET : EMPTY_URI_SET;
        } else {
            Set<String> uriRules = new HashSet<String>();
            ArmrObjectIterator it = listOfUris.getObjectIterator();
            // Each URI is kept in its toString form and later compared by exact string match
            // against the entity's URI.
            while (it.hasNext() == ArmrBoolean.TRUE) {
                uriRules.add(it.next().toString());
            }

            return uriRules;
        }
    }

    /** Return the value of the reference count that has been configured in the rule as a string, reporting "UNDEFINED" if not defined. */
    public static String getConfiguredRefLimitMessage(ArmrMarshal rule) {
        long reportedLimit = getConfiguredReferenceLimit(rule);
        // A protect/detect rule never yields -1 here, since an unset limit reads as 0, so it
        // reports "0". Only other rules report UNDEFINED.
        if (reportedLimit == UNDEFINED_LIMIT) {
            return UNDEFINED_MESSAGE;
        } else {
            return String.valueOf(reportedLimit);
        }
    }

    /** Return the value of the reference expansion limit that has been configured in the rule as a string, reporting "UNDEFINED" if not defined. */
    public static String getConfiguredRefExpansionLimitMessage(ArmrMarshal rule) {
        long reportedLimit = getConfiguredExpansionLimit(rule);
        if (reportedLimit == UNDEFINED_LIMIT) {
            return UNDEFINED_MESSAGE;
        } else {
            return String.valueOf(reportedLimit);
        }
    }

    private static boolean ruleHasProtectOrDetectAction(ArmrMarshal rule) {
        if (rule == null) {
            return false;
        }
        ArmrActionType actionType = rule.getAction().getActionType();
        return ArmrActionType.PROTECT.equals(actionType) || ArmrActionType.DETECT.equals(actionType);
    }

    private static long getConfiguredReferenceLimit(ArmrMarshal rule) {
        final ArmrInteger ai = rule.getExternalXmlEntityConfig().getReferenceLimit();
        // A positive configured value is used as is. Otherwise protect/detect rules get 0, which
        // any positive count exceeds, and other rules get -1, which the lookup methods treat as no
        // limit.
        return ArmrRuleReader.armrIntegerGreaterThanZero(ai) ? ArmrPrimitives.toJavaInt(ai) : ruleHasProtectOrDetectAction(rule) ? 0 : -1;

    }

    private static long getConfiguredExpansionLimit(ArmrMarshal rule) {
        ArmrInteger referenceExpansionLimit = rule.getExternalXmlEntityConfig().getReferenceExpansionLimit();

        boolean greaterThanZero = ArmrRuleReader.armrIntegerGreaterThanZero(referenceExpansionLimit);
        if (greaterThanZero) {
            return ArmrPrimitives.toJavaInt(referenceExpansionLimit);
        } else {
            return ruleHasProtectOrDetectAction(rule) ? 0 : -1;
        }
    }

    // local DTD files and URIs in a trusted domain are trustable; unparseable URIs are not
    private static boolean isTrustableURI(String uri) {
        try {
            // Any exception makes the URI untrustable, whether URI.create rejects malformed input
            // or a URI with no host reaches isSafeDomain.
            final URI entityURI = URI.create(uri);
            return isDTDFile(entityURI) || isSafeDomain(entityURI);
        } catch (final Throwable t) {
            return false;
        }
    }

    static boolean isDTDFile(final URI entityURI) {
        final String scheme = entityURI.getScheme();
        if(scheme != null && !FILE_PROTOCOL.equalsIgnoreCase(scheme)) {
            return false;
        }

        final String path = entityURI.getPath();
        if(path == null) {
            return false;
        }

        return path.endsWith(DTD_FILE_SUFFIX);
    }

    private static boolean isSafeDomain(final URI entityURI) {
        return isSafeDomain(entityURI.getHost());
    }

    static boolean isSafeDomain(final String host) {
        for(final String safeDomain : TRUSTED_DOMAINS) {
            if(host.equals(safeDomain) || host.endsWith("." + safeDomain)) {
                return true;
            }
        }

        return false;
    }

    private static final String DTD_FILE_SUFFIX = ".dtd";
    private static final long ZERO = 0L;
    private static final String ANY_URI = URIUtils.ARMR_WILDCARD;
    private static final int UNDEFINED_LIMIT = -1;
    private static final String FILE_PROTOCOL = "file";
    private static final Set<String> EMPTY_URI_SET = Collections.emptySet();
    private static final Set<String> ANY_URI_SET = Collections.singleton(ANY_URI);
    private static final Set<String> TRUSTED_DOMAINS = new HashSet<String>(Arrays.asList("jboss.org",
                                                                                        "bea.com",
                                                                                        "sun.com",
                                                                                        "apache.org",
                                                                                        "oracle.com",
                                                                                        "ibm.com",
                                                                                        "microsoft.com",
                                                                                        "redhat.com",
                                                                                        "xml.org"));

    private static final String UNDEFINED_MESSAGE = "UNDEFINED";
    private static final String DEFAULT_MESSAGE = "An XML payload has been detected that requires attention";
    /**
     * Each slot is written only by addRule after validation and reset by clear, so it holds at
     * most one rule.
     */
    private ArmrMarshal protectDetectXXERule;
    private ArmrMarshal allowXXERule;
}
