/*
 * Keeps open-redirect HTTP rules keyed by host, plus one catch-all entry for a rule that lists no
 * hosts. addRule validates each rule, stores it and collects its taint sources. commit turns
 * tainting on for those sources, and clear turns it off before emptying both collections.
 * getRuleWrapper reads the table, preferring an exact host entry over the catch-all.
 */
package valvirel.core.armr.http;

import renlera.api.ArmrList;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.core.ArmrRuleType;
import renlera.api.http.ArmrHttp;
import renlera.java.ArmrPrimitives;

import drlvm.unsafe.Inaccessible;

import java.util.HashSet;

import valvirel.core.Messages;
import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrTaintedRuleStorage;
import valvirel.core.cache.FqdnLookupTable;
import valvirel.core.env.Environment;
import valvirel.core.logging.CefSeverity;
import valvirel.core.utils.ObjectsUtils;

@Inaccessible
public class OpenRedirectStorage extends ArmrTaintedRuleStorage<ArmrHttp> {

    /**
     * A rule that lists several hosts gets one wrapper per host, all built from the same rule.
     */
    private final FqdnLookupTable<OpenRedirectRuleWrapper> domainRules = new FqdnLookupTable<>();

    public OpenRedirectStorage(final ArmrLogger logger) {
        super(logger);
    }

    public OpenRedirectRuleWrapper getRuleWrapper(final String redirectHost) {
        OpenRedirectRuleWrapper wrapper = domainRules.get(redirectHost);
        if(wrapper != null) {
            return wrapper;
        }

        // Falls back to the catch-all entry, so null is returned only when neither the host nor
        // the catch-all is stored.
        return domainRules.get(ANY_HOST);
    }

    @Override
    public boolean isEmpty() {
        return domainRules.isEmpty();
    }

    @Override
    public boolean addRule(ArmrHttp rule) {

        final ArmrList hosts = rule.getOpenRedirectConfiguration().getHosts();
        if(ArmrPrimitives.toJavaBoolean(hosts.isEmpty())) {
            // Only one rule may omit hosts; a second one is rejected before the table or the taint
            // sources change.
            if(domainRules.get(ANY_HOST) != null) {
                logger.logRuleLinkFailure(rule, "Rule duplicate, only one Redirect rule is allowed", CefSeverity.LOW);
                return false;
            }

            domainRules.put(ANY_HOST, new OpenRedirectRuleWrapper(logger, rule));
        } else {
            final ArmrObjectIterator objectIterator = hosts.getObjectIterator();
            // Hosts are checked first and inserted in a second loop, so a rejected rule leaves no
            // partial entries; a host repeated within one rule collapses in the set instead of
            // failing the duplicate check.
            final HashSet<String> domains = new HashSet<>();
            while(ArmrPrimitives.toJavaBoolean(objectIterator.hasNext())) {
                String host = objectIterator.next().toString();
                if(domainRules.get(host) != null) {
                    logger.logRuleLinkFailure(rule, Messages.RulesValidation.duplicateOpenRedirectRule(host), CefSeverity.LOW);
                    return false;
                }

                domains.add(host);
            }

            for(String domain : domains) {
                domainRules.put(domain, new OpenRedirectRuleWrapper(logger, rule));
            }
        }

        // Reached only on success, so rejected rules add no taint sources.
        configuredTaintSources.addAll(ArmrRuleReader.createTaintSources(rule.getDataInputs()));
        return true;
    }

    @Override
    public ArmrRuleType getRuleType() {
        return ArmrRuleType.HTTP;
    }

    @Override
    public void clear() {
        // Must run before configuredTaintSources is cleared, or the sources enabled by commit
        // would stay enabled.
        Environment.getEnvironment().setTaintingDisabled(configuredTaintSources);

        configuredTaintSources.clear();
        domainRules.clear();
    }

    @Override
    public boolean commit() {
        if(isEmpty()) {
            return false;
        }

        Environment.getEnvironment().setTaintingEnabled(configuredTaintSources);
        return true;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof OpenRedirectStorage)) {
            return false;
        }

        final OpenRedirectStorage other = (OpenRedirectStorage)obj;
        // Equality and hash use only the host table, not the collected taint sources.
        return ObjectsUtils.equals(this.domainRules, other.domainRules);
    }

    @Override
    public int hashCode() {
        return ObjectsUtils.hash(this.domainRules);
    }

    private static final String ANY_HOST = "";
}
