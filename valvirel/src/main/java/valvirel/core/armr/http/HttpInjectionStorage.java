/*
 * Keeps HTTP injection rules keyed by URI, one rule per URI, with the empty string standing for a
 * rule that covers all URIs. addRule also gathers the taint sources of each rule's data inputs.
 * commit switches tainting on for those sources in the environment, and clearRules switches it off
 * before forgetting both the sources and the rules. getRule serves lookups by request URI.
 */
package valvirel.core.armr.http;

import renlera.api.http.ArmrHttp;
import renlera.java.ArmrPrimitives;

import drlvm.unsafe.Inaccessible;

import java.util.EnumSet;
import java.util.HashMap;

import valvirel.core.Messages;
import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrRuleStorage;
import valvirel.core.env.Environment;
import valvirel.core.logging.CefSeverity;
import valvirel.core.tainting.TaintSource;

@Inaccessible
final class HttpInjectionStorage extends ArmrRuleStorage<ArmrHttp>
{
    /**
     * Matches the empty-string URI that HttpArmrRuleReader.getUris returns for rules listing no
     * URIs, so such a rule acts as the fallback in getRule.
     */
    private static final String ALL_URIS = "";

    private final HashMap<String, ArmrHttp> headerInjectionTargets = new HashMap<String, ArmrHttp>();

    /**
     * Taint sources of the rules' inputs, switched on by commit and off by clearRules.
     */
    private final EnumSet<TaintSource> configuredTaintSources = EnumSet.noneOf(TaintSource.class);

    public HttpInjectionStorage(ArmrLogger logger)
    {
        super(logger);
    }

    @Override
    public boolean addRule(ArmrHttp rule)
    {
        for (String uri : HttpArmrRuleReader.getUris(rule))
        {
            // A URI already held, whether from an earlier rule or earlier in this rule's own list,
            // fails the rule; validateRule logs the failure.
            if (validateRule(rule, uri))
            {
                headerInjectionTargets.put(uri, rule);
            }
            else
            {
                return false;
            }
        }
        // Taint sources are gathered here but take effect only when commit is called.
        if (!ArmrPrimitives.toJavaBoolean(rule.getDataInputs().isEmpty()))
        {
            configuredTaintSources.addAll(ArmrRuleReader.createTaintSources(rule.getDataInputs()));
        }

        return true;
    }

    @Override
    public boolean isEmpty()
    {
        return headerInjectionTargets.isEmpty();
    }

    private boolean validateRule(ArmrHttp newRule, String uri)
    {
        if (headerInjectionTargets.containsKey(uri))
        {
            logger.logRuleLinkFailure(
                    newRule,
                    Messages.RulesValidation.duplicateInjectionRule(
                            newRule.getRuleName(), uri)
                    , CefSeverity.LOW);

            return false;
        }

        return true;
    }

    ArmrHttp getRule(String uri)
    {
        // Example: with rules stored for "/login" and "", "/login" gets its own rule and "/other"
        // falls back to the all-URIs rule; without that entry the result is null.
        ArmrHttp headerInjectionTarget = headerInjectionTargets.get(uri);

        if (headerInjectionTarget != null)
        {
            return headerInjectionTarget;
        }

        return headerInjectionTargets.get(ALL_URIS);
    }

    final boolean hasHeaderInjectionRules()
    {
        return !headerInjectionTargets.isEmpty();
    }

    void commit()
    {
        Environment.getEnvironment().setTaintingEnabled(configuredTaintSources);
    }

    void clearRules()
    {
        // Disabling must come before the clear, or the environment would be handed an empty set
        // and the sources would stay on.
        Environment.getEnvironment().setTaintingDisabled(configuredTaintSources);
        configuredTaintSources.clear();
        this.headerInjectionTargets.clear();
    }
}
