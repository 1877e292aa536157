/*
 * Stores sanitization rules by URI and answers which rule applies to a request URI. addRule sorts
 * each of a rule's URI paths into one of three places: an exact-path map, a wildcard lookup table,
 * or a single catch-all slot. The catch-all slot is used for an empty path list, a lone wildcard,
 * or a path that is empty once its wildcards are removed. findRule searches exact, then wildcard,
 * then catch-all; commit logs a link event for every stored wrapper; clear resets per-rule event
 * limits before emptying all three places.
 */
package valvirel.core.armr.sanitization;

import renlera.api.core.ArmrObjectIterator;
import renlera.api.core.ArmrRuleType;
import renlera.api.sanitization.ArmrSanitization;
import renlera.java.ArmrPrimitives;

import java.util.HashMap;
import java.util.Map;

import valvirel.core.armr.ArmrBoundedRuleStorage;
import valvirel.core.armr.ArmrLogger;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefEventLimits;
import valvirel.core.logging.CefEventType;
import valvirel.core.logging.CefSeverity;
import valvirel.core.utils.ObjectsUtils;
import valvirel.core.utils.URIUtils;
import valvirel.core.utils.UriPathWithWildcardLookupTable;
import valvirel.core.utils.UriWildcardLocation;

public class SanitizationRuleStorage extends ArmrBoundedRuleStorage<ArmrSanitization> {
    private final UriPathWithWildcardLookupTable<ArmrSanitizationRuleWrapper> urisWithWildcardSanitizationRules = new UriPathWithWildcardLookupTable<>();
    /**
     * Holds wildcard-free paths, which findRule looks up with the raw request URI string.
     */
    private final Map<String, ArmrSanitizationRuleWrapper> uriSpecificSanitizationRules = new HashMap<>();
    /**
     * Stays null until a catch-all rule is added; setAllUrisSanitizationRule refuses a second one.
     */
    private ArmrSanitizationRuleWrapper allUrisSanitizationRuleWrapper; //all uris (uri=*) rule

    public SanitizationRuleStorage(final ArmrLogger logger) {
        super(logger);
    }

    /**
     * Returns the first hit of three lookups in a fixed order. For example, with an exact rule for
     * /a and a catch-all rule, /a gets the exact rule and /b gets the catch-all rule.
     */
    public ArmrSanitizationRuleWrapper findRule(final String uri) {
        //first check rules that are URI specific
        final ArmrSanitizationRuleWrapper wrapper = uriSpecificSanitizationRules.get(uri);
        if (wrapper != null) {
            return wrapper;
        }

        final ArmrSanitizationRuleWrapper wildcardWrapper = urisWithWildcardSanitizationRules.match(uri);
        if (wildcardWrapper != null) {
            return wildcardWrapper;
        }

        //fall back to the rule for all uris, which may be null
        return allUrisSanitizationRuleWrapper;
    }

    /**
     * Returns true once every path of the rule is stored. If a path turns out to mean all URIs,
     * the method returns the catch-all result at once and the remaining paths are not stored. On a
     * duplicate it returns false, and paths stored earlier in the loop stay stored.
     */
    @Override
    public boolean addRule(final ArmrSanitization rule) {
        final ArmrObjectIterator objectIterator = rule.getUriPaths().getObjectIterator();
        if (!ArmrPrimitives.toJavaBoolean(objectIterator.hasNext())) {
            return setAllUrisSanitizationRule(rule); //empty list
        } else {
            while (ArmrPrimitives.toJavaBoolean(objectIterator.hasNext())) {
                final String uri = objectIterator.next().toString();
                // The wildcard location decides where this path goes: the catch-all slot, the
                // exact map, or the wildcard table.
                final UriWildcardLocation location = URIUtils.findWildcardLocation(uri);
                if (UriWildcardLocation.WILDCARD_ONLY.equals(location)) {
                    return setAllUrisSanitizationRule(rule); //uri =*
                }

                // Strips the wildcards at the reported location. A path left empty afterwards
                // covers every URI, so it goes to the catch-all slot.
                final String uriPath = URIUtils.extractUriPathWithoutWildcards(uri, location);
                if ("".equals(uriPath)) {
                    return setAllUrisSanitizationRule(rule);
                }

                if (UriWildcardLocation.NONE.equals(location)) {
                    // URI doesn't contain wildcard
                    if (uriSpecificSanitizationRules.containsKey(uri)) {
                        // FAILURE - attempt to add second sanitization rule for URI that already has SanitizationRule assigned
                        logger.logRuleLinkFailure(rule, "Rule duplicate, attempt to add second Sanitization rule", CefSeverity.LOW);
                        return false;
                    }
                    // A fresh wrapper is made for each path, so a rule listed under two exact
                    // paths gets two wrappers.
                    uriSpecificSanitizationRules.put(uriPath, new ArmrSanitizationRuleWrapper(rule));
                } else {
                    // The duplicate test runs the stripped path through the table's match, so a
                    // new wildcard path that an existing entry already matches is refused and
                    // logged as a LOW-severity duplicate.
                    final ArmrSanitizationRuleWrapper match = urisWithWildcardSanitizationRules.match(uriPath);
                    if (match != null) {
                        logger.logRuleLinkFailure(rule, "Rule duplicate, attempt to add second Sanitization rule", CefSeverity.LOW);
                        return false;
                    } else {
                        // The path is stored together with its wildcard location, which the table
                        // needs for later matching.
                        urisWithWildcardSanitizationRules.add(uriPath, location, new ArmrSanitizationRuleWrapper(rule));
                    }
                }
            }
        }

        return true;
    }

    private boolean setAllUrisSanitizationRule(final ArmrSanitization rule) {
        // Only one catch-all rule is kept. A second one is logged as a LOW-severity duplicate and
        // refused with false, and the first stays in place.
        if (allUrisSanitizationRuleWrapper != null) {
            logger.logRuleLinkFailure(rule, "Rule duplicate, attempt to add second Sanitization rule", CefSeverity.LOW);
            return false;
        } else {
            allUrisSanitizationRuleWrapper = new ArmrSanitizationRuleWrapper(rule);
            return true;
        }
    }

    @Override
    public boolean isEmpty() {
        // True only when none of the three places holds a rule.
        return urisWithWildcardSanitizationRules.isEmpty()
                && uriSpecificSanitizationRules.isEmpty()
                && allUrisSanitizationRuleWrapper == null;
    }

    @Override
    public ArmrRuleType getRuleType() {
        return ArmrRuleType.SANITIZATION;
    }

    @Override
    public boolean commit() {
        // Logs one link event for every stored wrapper and always returns true, so a rule stored
        // under two exact paths is logged twice.
        for (final ArmrSanitizationRuleWrapper wrapper : urisWithWildcardSanitizationRules.getAllValues()) {
            logger.logRuleLink(wrapper.getRule());
        }

        for (final ArmrSanitizationRuleWrapper wrapper : uriSpecificSanitizationRules.values()) {
            logger.logRuleLink(wrapper.getRule());
        }

        if (allUrisSanitizationRuleWrapper != null) {
            logger.logRuleLink(allUrisSanitizationRuleWrapper.getRule());
        }

        return true;
    }

    @Override
    public void clear() {
        // Each rule's event-limit state is reset through CefEventLimits before its wrapper is
        // dropped. Setting the catch-all slot to null lets a later addRule store a new catch-all
        // rule.
        for (final ArmrSanitizationRuleWrapper wrapper : urisWithWildcardSanitizationRules.getAllValues()) {
            CefEventLimits.clear(wrapper.getRule());
        }
        urisWithWildcardSanitizationRules.clear();

        for (final ArmrSanitizationRuleWrapper wrapper : uriSpecificSanitizationRules.values()) {
            CefEventLimits.clear(wrapper.getRule());
        }
        uriSpecificSanitizationRules.clear();

        if (allUrisSanitizationRuleWrapper != null) {
            CefEventLimits.clear(allUrisSanitizationRuleWrapper.getRule());
            allUrisSanitizationRuleWrapper = null;
        }
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SanitizationRuleStorage)) {
            return false;
        }
        final SanitizationRuleStorage storage = (SanitizationRuleStorage) o;
        // Compares the three stores one by one; map equality ignores insertion order, so storages
        // holding the same exact-path entries compare equal.
        return ObjectsUtils.equals(urisWithWildcardSanitizationRules, storage.urisWithWildcardSanitizationRules)
                && ObjectsUtils.equals(uriSpecificSanitizationRules, storage.uriSpecificSanitizationRules)
                && ObjectsUtils.equals(allUrisSanitizationRuleWrapper, storage.allUrisSanitizationRuleWrapper);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, which keeps the two methods
        // consistent.
        return ObjectsUtils.hash(urisWithWildcardSanitizationRules, uriSpecificSanitizationRules, allUrisSanitizationRuleWrapper);
    }

    public CefEvent buildSanitizationCEFEvent(final ArmrSanitizationRuleWrapper sanitizationRuleWrapper) {
        // The third argument tells the logger whether CefEventLimits reports the rule as above its
        // event limit.
        return logger.buildRuleExecutionEvent(
                sanitizationRuleWrapper.getRule(),
                "A payload has been classified as malicious",
                CefEventLimits.isAboveLimit(sanitizationRuleWrapper.getRule())
        );
    }

    /**
     * Static, so it builds the event directly instead of through the logger: EXECUTE_RULE, the
     * wrapper's cached severity and the limit flag, followed by a msg extension for payloads that
     * could not be classified.
     */
    public static CefEvent buildUndeterminedCefEvent(final ArmrSanitizationRuleWrapper sanitizationRuleWrapper) {
        final CefEvent event = new CefEvent(sanitizationRuleWrapper.getRule(),
                CefEventType.EXECUTE_RULE,
                sanitizationRuleWrapper.getCefSeverity(),
                CefEventLimits.isAboveLimit(sanitizationRuleWrapper.getRule()));
        event.addExtension("msg", "A payload could not be classified");
        return event;
    }
}
