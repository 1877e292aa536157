/*
 * XSS HTML rule built from the same raw parameter that TaintedRule reads for taint sources: its
 * single-value segment names a URI path, possibly with wildcards, and its config-map segment may
 * switch safe injection. Construction checks the path, records where any wildcard sits and the
 * path with wildcards stripped, and restricts the config keys; the rule set later files the rule
 * by that wildcard location and path.
 */
package valvirel.core.jaf;

import renlera.api.core.ArmrActionableRule;

import drlvm.unsafe.Inaccessible;

import java.util.HashSet;
import java.util.Map;

import valvirel.core.utils.ObjectsUtils;
import valvirel.core.utils.StringUtils;
import valvirel.core.utils.URIUtils;
import valvirel.core.utils.UriWildcardLocation;

/**
 * A representation of an XSSHTML rule.
 */
@Inaccessible
public class XSSHTMLRule extends TaintedRule {

    /**
     * Config-map key whose value, through StringUtils.toBoolean, sets safeInjectionEnabled.
     */
    static final String XSS_SAFE_INJECTION_KEY = "safeinjectionenabled";

    /**
     * Every key of a non-empty config map must be in this set, otherwise construction fails.
     */
    private static final HashSet<String> VALID_MAP_VALUED_PARAMETERS;

    /* Instantiate static hash set containing valid map valued parameters */
    static {
        VALID_MAP_VALUED_PARAMETERS = new HashSet<String>();
        VALID_MAP_VALUED_PARAMETERS.add(XSS_SAFE_INJECTION_KEY);
        VALID_MAP_VALUED_PARAMETERS.add("source");
    }

    private final UriWildcardLocation wildcardLocation;

    private final String uriPathWithWildcardsDecoded;

    /**
     * Stays true unless the config map supplies safeinjectionenabled.
     */
    private boolean safeInjectionEnabled = true;

    /**
     *
     * @param armrRule The ArmrActionableRule that contains the deserialized data to be loaded into this XSSHTMLRule.
     */
    public XSSHTMLRule(final String serviceName, final Action action, final ArmrActionableRule armrRule) throws InvalidRuleException {
        super(serviceName, action, armrRule);

        final TaintedRuleParameterParser parameterParser = new TaintedRuleParameterParser(parameter);

        // Both final fields are assigned only inside this try; every catch rethrows, so a
        // constructed rule always has them set.
        try {
            String uriPathParameter = parameterParser.getValue(ParameterType.SINGLE_VALUE);
            if (StringUtils.isBlank(uriPathParameter)) {
                throw new InvalidRuleParameterException(parameter);
            } else if (!URIUtils.validateUriPathWildcards(uriPathParameter)) {
                throw new InvalidRuleExceptionLinkFailure("Illegal use of wildcards in parameter: " + parameter);
            }
            wildcardLocation = URIUtils.findWildcardLocation(uriPathParameter);

            uriPathWithWildcardsDecoded = URIUtils.extractUriPathWithoutWildcards(uriPathParameter, wildcardLocation);
            // Runs after both fields are set because it reads them.
            validateUriPathWithWildcardsDecoded();

            final Map<String, String> configMap = parameterParser.getMap(ParameterType.CONFIG_MAP);

            validateConfigMap(configMap);

            final String isInjectionSafe = configMap.get(XSS_SAFE_INJECTION_KEY);

            if (null != isInjectionSafe) {
                safeInjectionEnabled = StringUtils.toBoolean(isInjectionSafe);
            }
        } catch (final TaintedRuleParameterParser.MalformedDataException e) {
            throw new InvalidRuleParameterException(parameter, e);
        } catch (final IllegalArgumentException e) {
            throw new InvalidRuleParameterException(parameter, e);
        }
    }

    public boolean isSafeInjectionEnabled() {
        return safeInjectionEnabled;
    }

    UriWildcardLocation getWildcardLocation() {
        return wildcardLocation;
    }

    String getUriPath() {
        return uriPathWithWildcardsDecoded;
    }

    private void validateConfigMap(final Map<String, String> configMap)
            throws InvalidRuleParameterException {

        // A null or empty map passes; otherwise a single unknown key rejects the whole parameter.
        if (configMap != null && configMap.size() > 0 && !VALID_MAP_VALUED_PARAMETERS.containsAll(configMap.keySet())) {
            throw new InvalidRuleParameterException(parameter);
        }
    }

    private void validateUriPathWithWildcardsDecoded() throws InvalidRuleParameterExceptionLinkFailure {
        // A wildcard-only path may be left blank once its wildcards are stripped, so the checks
        // below are skipped for it.
        if (UriWildcardLocation.WILDCARD_ONLY.equals(wildcardLocation)) {
            return;
        }

        if (StringUtils.isBlank(uriPathWithWildcardsDecoded)) {
            throw new InvalidRuleParameterExceptionLinkFailure(parameter);
        }

        if (wildcardLocation.isNotPrefix()
                && !URIUtils.isValidAbsoluteURIPath(uriPathWithWildcardsDecoded)) {
            throw new InvalidRuleParameterExceptionLinkFailure(parameter);
        }
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof XSSHTMLRule)) {
            return false;
        }

        final XSSHTMLRule other = (XSSHTMLRule) obj;

        // Equality adds the safe-injection flag, wildcard location and stripped path to whatever
        // super.equals compares; hashCode hashes the same three plus super.hashCode, so equal
        // rules hash alike.
        return super.equals(other)
                && ObjectsUtils.equals(safeInjectionEnabled, other.safeInjectionEnabled)
                && ObjectsUtils.equals(wildcardLocation, other.wildcardLocation)
                && ObjectsUtils.equals(uriPathWithWildcardsDecoded, other.uriPathWithWildcardsDecoded);
    }

    @Override
    public int hashCode() {
        return ObjectsUtils.hash(super.hashCode(), safeInjectionEnabled, wildcardLocation,
                uriPathWithWildcardsDecoded);
    }
}
