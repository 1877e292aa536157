/*
 * Holds the single HTTP rule that configures CSRF token checks and turns its configuration map
 * into the settings read per request. These are the excluded URI paths, the HTTP methods to
 * protect, shared or unique tokens, the token name and whether the X-Requested-With header is
 * checked. addRule stores the rule through the inherited single-rule storage and then parses the
 * map. A parse error logs a link failure and clears the rule again, so the storage reads as empty.
 * While it is empty, isAllowed returns true and isURIWhitelisted returns false.
 */
package valvirel.core.armr.http;

import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.http.ArmrHttp;
import renlera.java.ArmrPrimitives;

import drlvm.unsafe.Inaccessible;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.EnumSet;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrSingleRuleStorage;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.jaf.Action;
import valvirel.core.jaf.BaseRule;
import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.csrf.CSRFHttpMethod;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefEventLimits;
import valvirel.core.logging.CefSeverity;
import valvirel.core.utils.MimeTypeUtils;
import valvirel.core.utils.URIUtils;
import valvirel.core.utils.UriPathWithWildcardLookupTable;
import valvirel.core.utils.UriWildcardLocation;

@Inaccessible
public class CsrfStpRuleStorage extends ArmrSingleRuleStorage<ArmrHttp> {

    /**
     * Used until a token-name option replaces it; at 13 characters, all URL safe, it would pass
     * validateTokenName.
     */
    public static final String DEFAULT_CSRF_TOKEN_NAME = "_X-CSRF-TOKEN";
    /**
     * SHARED comes from token-type "shared" and makes isSingleTokenEnabled true; UNIQUE is the
     * default and also comes from "unique".
     */
    private enum TokenType {
        SHARED, UNIQUE
    }

    private final UriPathWithWildcardLookupTable<Object> excludedUriPaths = new UriPathWithWildcardLookupTable<>();
    /**
     * Filled only by the method option, with supported methods; without that option it stays
     * empty, which areMethodsConfigured reports.
     */
    private final EnumSet<CSRFHttpMethod> methods = EnumSet.noneOf(CSRFHttpMethod.class);

    private TokenType tokenType = TokenType.UNIQUE;
    private String tokenName = DEFAULT_CSRF_TOKEN_NAME;
    /**
     * On by default; only an ajax value of exactly "no-validate" turns it off, and any other value
     * turns it on.
     */
    private boolean validateXRequestedWithHeader = true;

    /**
     * Inclusive bounds on the token name length: 5 and 20 characters pass, while 4 and 21 fail.
     */
    private static final int MIN_LENGTH = 5;
    private static final int MAX_LENGTH = 20;

    protected CsrfStpRuleStorage(ArmrLogger logger) {
        super(logger);
    }

    @Override
    public boolean addRule(ArmrHttp rule) {
        // parseCsrfConfiguration reads the configuration from armrRule, so the base storage must
        // have accepted the rule first.
        if (!super.addRule(rule)) {
            return false;
        }

        try {
            parseCsrfConfiguration();
        } catch (InvalidRuleException e) {
            logger.logRuleLinkFailure(rule, e.getMessage(), CefSeverity.LOW);
            // Clearing armrRule makes isEmpty true again, so a rule with a bad option is treated
            // as absent.
            armrRule = null;
            return false;
        }
        return true;
    }

    private void validateTokenName() throws InvalidRuleException {
        if (tokenName.length() < MIN_LENGTH || tokenName.length() > MAX_LENGTH) {
            throw new InvalidRuleException(
                    "The user-defined CSRF token name of " + tokenName + " needs to be between " + MIN_LENGTH + " to " +
                    MAX_LENGTH + " characters long.");
        } else {
            try {
                // A name counts as URL safe when UTF-8 URL encoding leaves it unchanged:
                // "my-token" passes, while "my token" encodes to "my+token" and is rejected.
                if (!URLEncoder.encode(tokenName, "UTF-8").equals(tokenName)) {
                    throw new InvalidRuleException("The user-defined CSRF token name of " + tokenName +
                                                   " is not URL safe. " +
                                                   "Please only use URL safe characters for the CSRF token name.");
                }
            } catch (UnsupportedEncodingException ignore) {
            }
        }
    }

    /**
     * The wildcard syntax is checked first, then the wildcard is removed, the rest is checked as a
     * valid URI path, and the path is added. Each failure throws with the parameter, so addRule
     * can log it.
     */
    private void addToExcludedPaths(String parameter) throws InvalidRuleException {
        if (!URIUtils.validateUriPathWildcards(parameter)) {
            throw new InvalidRuleException("Illegal use of wildcards in parameter: " + parameter);
        }

        UriWildcardLocation location = URIUtils.findWildcardLocation(parameter);
        String uriPath = URIUtils.extractUriPathWithoutWildcards(parameter, location);

        if (!URIUtils.isValidURIPath(uriPath)) {
            throw new InvalidRuleException("invalid URI '" + parameter + "' for whitelist config");
        }

        // add returns false for a path and wildcard location already present, so listing the same
        // exclusion twice fails the whole rule.
        if (!excludedUriPaths.add(uriPath, location, UriPathWithWildcardLookupTable.IS_EXCUDED)) {
            throw new InvalidRuleException("parameter '" + parameter + "' is defined more than once");
        }
    }

    private void parseCsrfConfiguration() throws InvalidRuleException {
        ArmrObjectIterator _armrObjectIterator =
                armrRule.getCsrfConfiguration().getConfigMap().getObjectIterator();
        while (ArmrPrimitives.toJavaBoolean(_armrObjectIterator.hasNext())) {
            ArmrNamedValue _armrNamedValue = (ArmrNamedValue) _armrObjectIterator.next();
            // Options are handled in map order. The first invalid exclude entry or token name
            // throws and stops parsing. Unknown option names, methods and token types are only
            // reported through the built-in self test and are otherwise skipped.
            if ("exclude".equals(_armrNamedValue.getName().toString())) {

                ArmrObjectIterator _armrObjectIterator1 =
                        ((ArmrList) _armrNamedValue.getArmrObject()).getObjectIterator();

                while (ArmrPrimitives.toJavaBoolean(_armrObjectIterator1.hasNext())) {
                    addToExcludedPaths(_armrObjectIterator1.next().toString());
                }

            } else if ("method".equals(_armrNamedValue.getName().toString())) {

                ArmrObjectIterator _armrObjectIterator1 =
                        ((ArmrList) _armrNamedValue.getArmrObject()).getObjectIterator();

                while (ArmrPrimitives.toJavaBoolean(_armrObjectIterator1.hasNext())) {
                    ArmrObject o = _armrObjectIterator1.next();

                    CSRFHttpMethod method = CSRFHttpMethod.resolve(o.toString());
                    if (method.isSupported()) {
                        methods.add(method);
                    } else {
                        BuiltInSelfTest.ARMR.failIfEnabled("Unsupported ArmrHttp rule CSRF method: " + o);
                    }
                }

            } else if ("token-type".equals(_armrNamedValue.getName().toString())) {
                String type = _armrNamedValue.getArmrObject().toString();
                if ("shared".equals(type)) {
                    tokenType = TokenType.SHARED;
                } else if ("unique".equals(type)) {
                    tokenType = TokenType.UNIQUE;
                } else {
                    BuiltInSelfTest.ARMR.failIfEnabled("Unsupported ArmrHttp rule CSRF option token-type: " + type);
                }

            } else if ("token-name".equals(_armrNamedValue.getName().toString())) {
                // Assigned before validating, so the error message can show the rejected name.
                this.tokenName = _armrNamedValue.getArmrObject().toString();

                validateTokenName();

            } else if ("ajax".equals(_armrNamedValue.getName().toString())) {
                validateXRequestedWithHeader = !"no-validate".equals(_armrNamedValue.getArmrObject().toString());
            } else {
                BuiltInSelfTest.ARMR.failIfEnabled("Unsupported ArmrHttp rule CSRF option: " + _armrNamedValue);
            }
        }
    }

    @Override
    protected String ruleDuplicateMessage() {
        return "Rule duplicate, only one http rule configuring CSRF STP is allowed";
    }

    public boolean isURIWhitelisted(String uri) {
        if (isEmpty()) {
            return false;
        }

        // Any URI ending in one of the MimeTypeUtils extensions, compared after lowercasing, is
        // whitelisted before the excluded paths are consulted.
        for (String ext : MimeTypeUtils.getMimeTypeArray()) {

            if (uri.toLowerCase().endsWith(ext)) {
                return true;
            }
        }

        // match returns the stored IS_EXCUDED marker for an excluded path, so comparing against
        // that same object decides.
        return excludedUriPaths.match(uri) == UriPathWithWildcardLookupTable.IS_EXCUDED;
    }

    public boolean isMethodProtectionEnabled(String method) {
        // The name goes through CSRFHttpMethod.resolve, so it matches only a method the rule
        // listed that resolved to a supported value.
        return methods.contains(CSRFHttpMethod.resolve(method));
    }

    public boolean areMethodsConfigured() {
        return !methods.isEmpty();
    }

    public boolean isValidateXRequestedWithHeaderEnabled() {
        return validateXRequestedWithHeader;
    }

    public boolean isSingleTokenEnabled() {
        return TokenType.SHARED.equals(tokenType);
    }

    public String getCSRFTokenName() {
        return tokenName;
    }

    public void logEvent(String reason) {
        // Does nothing when no rule is stored or the rule turns logging off; the message combines
        // the rule's action with the given reason.
        if (!isEmpty() && ArmrRuleReader.shouldLog(armrRule)) {
            final CefEvent cefEvent = logger.buildRuleExecutionEvent(armrRule,
                    BaseRule.getCefLogMessage(Action.fromArmrAction(armrRule.getAction()), reason),
                    CefEventLimits.isAboveLimit(armrRule));
            cefEvent.commit();
        }
    }

    public boolean isAllowed() {
        return isEmpty() || armrRule.getAction().getActionType() != ArmrActionType.PROTECT;
    }
}
