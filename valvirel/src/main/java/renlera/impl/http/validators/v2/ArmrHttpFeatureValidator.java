/*
 * Checks the feature declaration of a 2.x http rule and records it in an ArmrHttpBuilder.
 * validateFeature first stores the URIs and the action, then finds the single feature key that is
 * present in the table. It splits that feature's parameters into positional values and named
 * options, and checks them by feature. Option lists go through an ArmrOptions class, and hosts and
 * URIs go through ArmrHttpValidatorUtils. The feature list and the csrf algorithms are passed in,
 * so each language version chooses what it accepts.
 */
package renlera.impl.http.validators.v2;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.constants.ArmrHttpConstants;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrActionAttribute;
import renlera.api.core.ArmrActionTarget;
import renlera.api.core.ArmrActionWithAttribute;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.http.ArmrHttpFeaturePattern;
import renlera.api.http.ArmrHttpInjectionType;
import renlera.api.http.ArmrHttpValidationType;
import renlera.impl.core.ArmrActionWithAttributeImpl;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.validators.FirstClassRuleObjectValidator;
import renlera.impl.http.ArmrCsrfImpl;
import renlera.impl.http.ArmrOpenRedirectImpl;
import renlera.impl.http.ArmrXssImpl;
import renlera.impl.http.CsrfOptions;
import renlera.impl.http.OpenRedirectOptions;
import renlera.impl.http.XssOptions;
import renlera.impl.http.validators.v2.utils.ArmrHttpValidatorUtils;
import renlera.java.ArmrPrimitives;
import renlera.java.builder.ArmrHttpBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Validates the {@code request("/uri", ...)} declaration of an http rule of the 2.x languages and
 * the one feature declaration it must have:
 * <ul>
 * <li>{@code validate(...)}: input validation, see {@link ArmrHttpValidatorUtils#validateInputValidation};</li>
 * <li>{@code xss(policy: strict, exclude: [...])};</li>
 * <li>{@code set-headers("Name": "value", ...)}: headers set on every response;</li>
 * <li>{@code open-redirect("host", ..., exclude: subdomains)}: the hosts redirects may go to (none
 * for every host);</li>
 * <li>{@code csrf(same-origin, ...)} or {@code csrf(synchronized-tokens, ...)};</li>
 * <li>{@code header-injection(headers)} or {@code header-injection(cookies)};</li>
 * <li>{@code session-fixation()}.</li>
 * </ul>
 */
public class ArmrHttpFeatureValidator implements FirstClassRuleObjectValidator {

    /**
     * Every validation type is accepted here, while the 1.x validators build their list step by
     * step.
     */
    private static final List<ArmrHttpValidationType> VALIDATION_TYPES = Arrays.asList(ArmrHttpValidationType.values());

    private final Map<String, ArmrList> visitorSymbolTable;
    private final List<ArmrConstant> features;
    private final List<ArmrConstant> csrfAlgorithms;

    /**
     * @param features       the feature declarations of the language version
     * @param csrfAlgorithms the CSRF algorithms of the language version
     */
    public ArmrHttpFeatureValidator(Map<String, ArmrList> visitorSymbolTable, List<ArmrConstant> features,
                                    List<ArmrConstant> csrfAlgorithms) {
        this.visitorSymbolTable = visitorSymbolTable;
        this.features = features;
        this.csrfAlgorithms = csrfAlgorithms;
    }

    /**
     * Fills the builder with the URIs, the feature and its configuration, and the action, which
     * for {@code set-headers} becomes an action setting the headers on the HTTP response.
     */
    public void validateFeature(ArmrHttpBuilder builder, ArmrAction action, ArmrList dataInputs)
            throws InvalidArmrRuleException {
        // The URIs and the given action are stored before the feature is known; set-headers adds
        // its own action again further down.
        builder.addUriValues(validateUris()).addAction(action);

        List<ArmrConstant> declared = new ArrayList<>();
        // Keeps the order of features; a key counts as declared when the table has an entry for
        // it.
        for (ArmrConstant feature : features) {
            if (visitorSymbolTable.containsKey(feature.toString())) {
                declared.add(feature);
            }
        }
        // Both zero and several declarations fail; for example, a rule declaring both xss and csrf
        // gives a size of 2.
        if (declared.size() != 1) {
            throw new InvalidArmrRuleException("ARMR http rules must declare exactly one of: " + features);
        }
        ArmrConstant feature = declared.get(0);
        ArmrList parameters = visitorSymbolTable.get(feature.toString());
        List<ArmrObject> values = new ArrayList<>();
        List<ArmrNamedValue> options = new ArrayList<>();
        // Named values such as policy: strict go to the options, and anything else, such as
        // "/login" or same-origin, goes to the values, each kept in written order.
        for (ArmrObjectIterator it = parameters.getObjectIterator(); it.hasNext() == ArmrBoolean.TRUE; ) {
            ArmrObject parameter = it.next();
            if (parameter instanceof ArmrNamedValue) {
                options.add((ArmrNamedValue) parameter);
            } else {
                values.add(parameter);
            }
        }

        if (feature.equals(ArmrHttpConstants.VALIDATE_KEY)) {
            // validate receives the whole parameter list, not the split one, with every type and
            // regex enabled.
            builder.addSecurityFeature(ArmrHttpFeaturePattern.INPUT_VALIDATION)
                    .addInputValidation(ArmrHttpValidatorUtils.validateInputValidation(parameters, VALIDATION_TYPES, true));
        } else if (feature.equals(ArmrHttpConstants.XSS_KEY)) {
            // xss takes only named options.
            noValues(feature, values);
            builder.addSecurityFeature(ArmrHttpFeaturePattern.XSS).addXssConfiguration(new ArmrXssImpl(
                    ArmrHttpValidatorUtils.validateOptions(new XssOptions(), feature, feature, options)));
        } else if (feature.equals(ArmrHttpConstants.SET_HEADERS_KEY)) {
            builder.addSecurityFeature(ArmrHttpFeaturePattern.SET_HEADERS)
                    .addAction(setHeadersAction(action, values, options));
        } else if (feature.equals(ArmrHttpConstants.OPEN_REDIRECT_KEY)) {
            // open-redirect needs data inputs to check, so an empty list fails before its
            // parameters are looked at.
            if (dataInputs.isEmpty() == ArmrBoolean.TRUE) {
                throw new InvalidArmrRuleException("missing \"" + ArmrGeneralConstants.INPUT_KEY + "\" declaration. \""
                        + feature + "\" checks redirects to data from the declared inputs");
            }
            // With no positional hosts the list is empty; it skips the check below and stands for
            // every host.
            ArmrList hosts = ArmrPrimitives.newArmrList(values.toArray(new ArmrObject[0]));
            if (!values.isEmpty() && !ArmrHttpValidatorUtils.isValidListOfNonEmptyHosts(hosts)) {
                throw new InvalidArmrRuleException("\"" + feature + "\" hosts must be non-empty strings");
            }
            ArmrList configMap = ArmrHttpValidatorUtils.validateOptions(new OpenRedirectOptions(), feature, feature, options);
            // This is TRUE only if the options contain the named value exclude: subdomains.
            ArmrBoolean excludeSubdomains = configMap.contains(ArmrPrimitives.newArmrNamedValue(
                    ArmrHttpConstants.EXCLUDE_KEY, ArmrHttpConstants.SUBDOMAINS_KEY));
            builder.addSecurityFeature(ArmrHttpFeaturePattern.OPEN_REDIRECT)
                    .addOpenRedirectConfiguration(new ArmrOpenRedirectImpl(hosts, excludeSubdomains, configMap));
        } else if (feature.equals(ArmrHttpConstants.CSRF_KEY)) {
            // Requires exactly one positional value that appears in csrfAlgorithms. For example,
            // csrf(same-origin) passes, while csrf() and csrf(same-origin, synchronized-tokens)
            // fail.
            if (values.size() != 1 || !csrfAlgorithms.contains(values.get(0))) {
                throw new InvalidArmrRuleException("\"" + feature + "\" must name one algorithm of: " + csrfAlgorithms);
            }
            ArmrConstant algorithm = (ArmrConstant) values.get(0);
            // The algorithm is the options target, so CsrfOptions accepts hosts only for
            // same-origin, and method, token-type, token-name and ajax only for
            // synchronized-tokens.
            builder.addSecurityFeature(ArmrHttpFeaturePattern.CSRF).addCsrfConfiguration(new ArmrCsrfImpl(algorithm,
                    ArmrHttpValidatorUtils.validateOptions(new CsrfOptions(), feature, algorithm, options)));
        } else if (feature.equals(ArmrHttpConstants.HEADER_INJECTION_KEY)) {
            // Needs one positional value and no options. For example, header-injection(cookies)
            // gives COOKIES, while header-injection(cookies, x: y) or an unknown name gives null.
            ArmrHttpInjectionType injectionType = values.size() == 1 && options.isEmpty()
                    ? injectionType(values.get(0)) : null;
            if (injectionType == null) {
                throw new InvalidArmrRuleException("\"" + feature + "\" must name one of: "
                        + Arrays.asList(ArmrHttpInjectionType.HEADERS.name().toLowerCase(),
                                        ArmrHttpInjectionType.COOKIES.name().toLowerCase()));
            }
            builder.addSecurityFeature(ArmrHttpFeaturePattern.RESPONSE_HEADER_INJECTION).addInjectionType(injectionType);
        } else {
            // Any other declared feature is taken as session-fixation and must have no parameters
            // at all.
            noValues(feature, values);
            noValues(feature, options);
            builder.addSecurityFeature(ArmrHttpFeaturePattern.SESSION_FIXATION);
        }
    }

    private ArmrList validateUris() throws InvalidArmrRuleException {
        ArmrList uris = visitorSymbolTable.get(ArmrHttpConstants.REQUEST_KEY.toString());
        // A missing or empty request declaration gives ArmrList.EMPTY, so this method never hands
        // null URIs to the builder.
        if (uris == null || uris.isEmpty() == ArmrBoolean.TRUE) {
            return ArmrList.EMPTY;
        }
        if (!ArmrHttpValidatorUtils.isValidListOfNonEmptyUris(uris)) {
            throw new InvalidArmrRuleException("\"" + ArmrHttpConstants.REQUEST_KEY + "\" must list non-empty URI strings");
        }
        return uris;
    }

    private static ArmrAction setHeadersAction(ArmrAction action, List<ArmrObject> values, List<ArmrNamedValue> headers)
            throws InvalidArmrRuleException {
        noValues(ArmrHttpConstants.SET_HEADERS_KEY, values);
        // The headers are the named options, as in set-headers("X-Frame-Options": "DENY");
        // positional values have already been rejected by the line above.
        if (headers.isEmpty()) {
            throw new InvalidArmrRuleException("\"" + ArmrHttpConstants.SET_HEADERS_KEY + "\" must give at least one \"Header\": \"value\"");
        }
        for (ArmrNamedValue header : headers) {
            if (!(header.getArmrObject() instanceof ArmrString)) {
                throw new InvalidArmrRuleException("the value of header \"" + header.getName() + "\" must be a string");
            }
        }
        // The action must be plain, because the headers become its target and attribute; for
        // example, protect(http-response: ...) fails here.
        if (action instanceof ArmrActionWithAttribute) {
            throw new InvalidArmrRuleException("the action of \"" + ArmrHttpConstants.SET_HEADERS_KEY + "\" takes no target");
        }
        // Copies the type, message, severity, log flag and stacktrace of the action, and adds the
        // HTTP_RESPONSE target with SET_HEADER and the headers as its list.
        return new ArmrActionWithAttributeImpl(action.getActionType(), action.getLogMessage(), action.getSeverity(),
                action.shouldLog(), action.getStacktrace(), ArmrActionTarget.HTTP_RESPONSE, ArmrActionAttribute.SET_HEADER,
                ArmrPrimitives.newArmrList(headers.toArray(new ArmrObject[0])));
    }

    private static ArmrHttpInjectionType injectionType(ArmrObject value) {
        for (ArmrHttpInjectionType type : ArmrHttpInjectionType.values()) {
            // The name matches without regard to case, but only a constant counts, so a string
            // with the same text returns no type.
            if (type.name().equalsIgnoreCase(value.toString()) && value instanceof ArmrConstant) {
                return type;
            }
        }
        return null;
    }

    private static void noValues(ArmrConstant feature, List<?> values) throws InvalidArmrRuleException {
        // Only the first extra parameter is named in the message.
        if (!values.isEmpty()) {
            throw new InvalidArmrRuleException("unsupported parameter \"" + values.get(0) + "\" of \"" + feature + "\"");
        }
    }

    @Override
    public List<ArmrConstant> allowedKeys() {
        // Makes a copy, so adding request leaves the features list unchanged.
        List<ArmrConstant> keys = new ArrayList<>(features);
        keys.add(ArmrHttpConstants.REQUEST_KEY);
        return keys;
    }
}
