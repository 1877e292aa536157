/*
 * Base for rules that apply only to data tainted by particular sources: the rule's raw parameter
 * is parsed once, at construction, into a set of TaintSource values, and logEvent turns taint data
 * into extensions on a CEF event. Each named source in the parameter maps onto a group of enum
 * values. A repeated source rejects the rule, and a parameter naming none falls back to
 * TaintSource.DEFAULT_SOURCES.
 */
package valvirel.core.jaf;

import renlera.api.core.ArmrActionableRule;

import drlvm.unsafe.Inaccessible;

import java.util.EnumSet;
import java.util.List;

import valvirel.core.armr.ArmrTaintedRuleStorage;
import valvirel.core.logging.CefEvent;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintSource;

/**
 * A base class for rules that act on tainted data from a set of taint sources.
 */
@Inaccessible
public abstract class TaintedRule extends BaseRule {

    /**
     * Field initializers run after super(...) returns, so the inherited parameter is in place
     * here; an InvalidRuleException thrown while parsing escapes through the constructor, which
     * declares it.
     */
    private final EnumSet<TaintSource> taintSources = makeSourcesFromParameter(parameter);

    public TaintedRule(final String serviceName, final Action action, final ArmrActionableRule armrRule)
            throws InvalidRuleException {
        super(serviceName, action, armrRule);
    }

    public EnumSet<TaintSource> getTaintSources() {
        return taintSources;
    }

    private static EnumSet<TaintSource> makeSourcesFromParameter(final String parameter) throws InvalidRuleException {

        final TaintedRuleParameterParser parser = new TaintedRuleParameterParser(parameter);
        List<String> sourcesAsStrings;

        try {
            sourcesAsStrings = parser.getList(ParameterType.TAINT_SOURCE);
        } catch (TaintedRuleParameterParser.MalformedDataException e) {
            throw new InvalidRuleParameterException(parameter, e);
        }

        final EnumSet<TaintSource> sourcesFromParameter = EnumSet.noneOf(TaintSource.class);

        for (final String source : sourcesAsStrings) {
            final EnumSet<TaintSource> sources = createTaintSources(source);

            // A source whose whole group is already present counts as a repeat; since httprequest
            // and httpresponse map to the same three values, naming both is rejected just as
            // naming database twice is.
            if (sourcesFromParameter.containsAll(sources)) {
                throw new InvalidRuleException("invalid rule parameter: taint source " + source
                        + " was defined more than once");
            }

            sourcesFromParameter.addAll(sources);
        }

        // An empty list, including one from a parameter with no taint-source segment at all,
        // selects the default sources.
        return sourcesFromParameter.isEmpty() ? TaintSource.DEFAULT_SOURCES : sourcesFromParameter;
    }


    public static EnumSet<TaintSource> createTaintSources(final String source) throws InvalidRuleException {
        // Matching is exact and case-sensitive; any other text, including an empty entry, throws.
        if (source.equals("httprequest") || source.equals("httpresponse")) {
            return EnumSet.of(TaintSource.SERVLET, TaintSource.HTTP_SERVLET, TaintSource.HTTP_COOKIE);
        } else if (source.equals("database")) {
            return EnumSet.of(TaintSource.DATABASE);
        } else if (source.equals("deserialization")) {
            return EnumSet.of(TaintSource.JAVA_DESERIALIZATION, TaintSource.XML_DESERIALIZATION);
        } else {
            throw new InvalidRuleException("invalid source: " + source + " specified for rule parameter");
        }
    }

    /**
     * Builds a {@link CefEvent} from the taint data and commits it.
     *
     * @param message the log message to be logged in the event.
     * @param taintData the taint data used to build the extensions of the CefEvent.
     */
    public final void logEvent(final String message, final TaintData[] taintData) {

        if (!shouldLog) {
            return;
        }

        final CefEvent event = makeCefEvent(message);
        ArmrTaintedRuleStorage.buildExtensionsFrom(taintData).writeTo(event);
        event.commit();
    }
}
