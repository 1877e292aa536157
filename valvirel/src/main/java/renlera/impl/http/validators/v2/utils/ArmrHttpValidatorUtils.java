/*
 * Static checks shared by the http validators: tests for lists of non-empty strings, validation of
 * declaration options with defaults, the check of an action's http-response configuration, and the
 * parsing of validate(...) declarations into ArmrInputValidation objects. Each check walks Armr
 * values through their iterators, compares ArmrBoolean results with TRUE, and reports a failure by
 * throwing InvalidArmrRuleException naming the declaration at fault. validateInputValidation hands
 * method and matcher values to private helpers that flatten a constant or list through constants()
 * and map each entry to an enum matcher. No state is kept.
 */
package renlera.impl.http.validators.v2.utils;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.constants.ArmrHttpConstants;
import renlera.api.core.ArmrActionAttribute;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.http.ArmrHttpValidationType;
import renlera.api.http.ArmrInputValidation;
import renlera.api.http.matchers.ArmrHttpMethodMatcher;
import renlera.api.http.matchers.ArmrPatternMatcher;
import renlera.impl.core.ArmrOptions;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.validators.v2.ConfigValueValidator;
import renlera.impl.http.ArmrInputValidationImpl;
import renlera.impl.interpreter.ArmrInterpreterUtils;
import renlera.java.ArmrPrimitives;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Checks shared by the validators of http rules (and of the rules whose actions answer the HTTP
 * request).
 */
public final class ArmrHttpValidatorUtils {

    /**
     * Inclusive bounds: 100 and 599 pass, 99 and 600 fail.
     */
    private static final int LOWEST_STATUS_CODE = 100;
    private static final int HIGHEST_STATUS_CODE = 599;

    private ArmrHttpValidatorUtils() {
    }

    /**
     * True for a non-empty list of non-empty host strings.
     */
    public static boolean isValidListOfNonEmptyHosts(ArmrObject obj) {
        // Hosts and URIs share one test; only the string shape is checked, not host or URI syntax.
        return isListOfNonEmptyStrings(obj);
    }

    /**
     * True for a non-empty list of non-empty URI strings.
     */
    public static boolean isValidListOfNonEmptyUris(ArmrObject obj) {
        return isListOfNonEmptyStrings(obj);
    }

    private static boolean isListOfNonEmptyStrings(ArmrObject obj) {
        // A non-list fails, and so does an empty list, even though it holds no bad entry.
        if (!(obj instanceof ArmrList) || ((ArmrList) obj).isEmpty() == ArmrBoolean.TRUE) {
            return false;
        }
        // Stops at the first entry that is not a string or is empty, e.g. ["a", ""] fails on its
        // second entry.
        for (ArmrObjectIterator it = ((ArmrList) obj).getObjectIterator(); it.hasNext() == ArmrBoolean.TRUE; ) {
            ArmrObject entry = it.next();
            if (!(entry instanceof ArmrString) || ((ArmrString) entry).isEmpty() == ArmrBoolean.TRUE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Validates the {@code name: value} options of a declaration against its {@link ArmrOptions}
     * and adds the defaults of the options not given.
     *
     * @param declaration names the declaration in the messages
     * @param target      the target the options are for, e.g. a CSRF algorithm
     * @param options     the named values given
     * @return the validated options, as a list of named values
     */
    public static ArmrList validateOptions(ArmrOptions armrOptions, ArmrConstant declaration, ArmrConstant target,
                                           List<ArmrNamedValue> options) throws InvalidArmrRuleException {
        // The option names this target allows; their order also sets the order in which defaults
        // are appended below.
        List<ArmrConstant> allowed = armrOptions.getAllConfigsForTarget(target);
        List<ArmrConstant> given = new ArrayList<>();
        List<ArmrObject> result = new ArrayList<>();
        for (ArmrNamedValue option : options) {
            ArmrConstant name = option.getName();
            if (!allowed.contains(name)) {
                throw new InvalidArmrRuleException("unsupported option \"" + name + "\" of \"" + declaration
                        + "\". Must be one of: " + allowed);
            }
            // A repeated name fails here instead of one value silently replacing the other.
            if (given.contains(name)) {
                throw new InvalidArmrRuleException("option \"" + name + "\" of \"" + declaration + "\" is given twice");
            }
            given.add(name);
            ConfigValueValidator validator = armrOptions.getOptionValidator(name);
            // With no validator the raw value is kept; otherwise the validator's result is stored,
            // and null from it means the value was rejected.
            ArmrObject value = validator == null ? option.getArmrObject() : validator.test(option.getArmrObject());
            if (value == null) {
                throw new InvalidArmrRuleException("invalid value \"" + option.getArmrObject() + "\" for option \""
                        + name + "\" of \"" + declaration + "\"");
            }
            // Given options keep the order in which they were written.
            result.add(ArmrPrimitives.newArmrNamedValue(name, value));
        }
        // Defaults follow all given options and are added only for names not given that have a
        // non-null default; with allowed [a, b, c], b given and defaults for a and b, the result
        // is [b as given, a default], and c stays absent.
        for (ArmrConstant name : allowed) {
            ArmrObject defaultValue = armrOptions.getDefaults(name);
            if (!given.contains(name) && defaultValue != null) {
                result.add(ArmrPrimitives.newArmrNamedValue(name, defaultValue));
            }
        }
        return ArmrPrimitives.newArmrList(result.toArray(new ArmrObject[0]));
    }

    /**
     * Validates the configuration of an attribute of an action on the {@code http-response}: the
     * value is {@code {new-response: {code: 403}}}, a status code to answer with.
     */
    public static ArmrList validateHttpResponseConfigMap(ArmrObject targetObjValue, ArmrActionAttribute attributeType)
            throws InvalidArmrRuleException {
        // Only a list value for new-response is checked; its first entry is taken as a named value
        // whose value is the configuration.
        if (attributeType == ArmrActionAttribute.NEW_RESPONSE && targetObjValue instanceof ArmrList) {
            ArmrObject config = ((ArmrNamedValue) ((ArmrList) targetObjValue).getObjectIterator().next()).getArmrObject();
            // The configuration must be a list of exactly one entry, the code: {code: 403, x: 1}
            // has size 2, gets null here and fails.
            ArmrObject code = config instanceof ArmrList && ArmrPrimitives.toJavaInt(((ArmrList) config).size()) == 1
                    ? ArmrInterpreterUtils.findArmrNamedValue(ArmrGeneralConstants.CODE_KEY, config) : null;
            // 403 passes; 600, 99 or a non-integer code falls through to the error.
            if (code instanceof ArmrInteger && ArmrPrimitives.toJavaInt((ArmrInteger) code) >= LOWEST_STATUS_CODE
                    && ArmrPrimitives.toJavaInt((ArmrInteger) code) <= HIGHEST_STATUS_CODE) {
                // Returns the inner configuration list, not the whole attribute value.
                return (ArmrList) config;
            }
            throw new InvalidArmrRuleException("action attribute \"" + attributeType + "\" takes {"
                    + ArmrGeneralConstants.CODE_KEY + ": status} with a status from " + LOWEST_STATUS_CODE
                    + " to " + HIGHEST_STATUS_CODE);
        }
        // set-header takes no configuration here; its headers come only from the set-headers
        // declaration.
        if (attributeType == ArmrActionAttribute.SET_HEADER) {
            throw new InvalidArmrRuleException("the headers of \"" + attributeType + "\" are given with the \""
                    + ArmrHttpConstants.SET_HEADERS_KEY + "\" declaration");
        }
        // Any other case fails, including new-response whose value is not a list.
        throw new InvalidArmrRuleException("action attribute \"" + attributeType + "\" needs its configuration");
    }

    /**
     * Validates a {@code validate(...)} declaration:
     * {@code validate(parameters: ["id"], matchers: [integer], regex: "^[0-9]+$")} with
     * {@code parameters}, {@code cookies} or {@code headers} naming the inputs (a name or a list of
     * them) and at least one of {@code matchers} and {@code regex}; or
     * {@code validate(method: [get, post])} for the allowed HTTP methods.
     *
     * @param types        the kinds of input the language version checks
     * @param regexAllowed whether the language version has {@code regex}
     */
    public static ArmrInputValidation validateInputValidation(ArmrList parameters, List<ArmrHttpValidationType> types,
                                                              boolean regexAllowed) throws InvalidArmrRuleException {
        // Each slot keeps its first occurrence only; a second occurrence of the same slot falls
        // through to the error branch.
        ArmrHttpValidationType type = null;
        ArmrObject targets = null;
        ArmrObject matchers = null;
        ArmrString regex = null;
        for (ArmrObjectIterator it = parameters.getObjectIterator(); it.hasNext() == ArmrBoolean.TRUE; ) {
            ArmrObject parameter = it.next();
            // An unnamed parameter has a null name and therefore always reaches the error branch.
            ArmrConstant name = parameter instanceof ArmrNamedValue ? ((ArmrNamedValue) parameter).getName() : null;
            ArmrObject value = parameter instanceof ArmrNamedValue ? ((ArmrNamedValue) parameter).getArmrObject() : null;
            ArmrHttpValidationType parameterType = name == null ? null : ArmrHttpValidationType.fromConstant(name);
            // Only kinds in types count, and only one: a kind the version lacks, or cookies after
            // parameters, is reported as unsupported.
            if (parameterType != null && types.contains(parameterType) && type == null) {
                type = parameterType;
                targets = value;
            } else if (ArmrHttpConstants.MATCHERS_KEY.equals(name) && matchers == null) {
                matchers = value;
            } else if (ArmrHttpConstants.REGEX_KEY.equals(name) && regexAllowed && regex == null
                    && value instanceof ArmrString) {
                // Taken only when the version allows regex and the value is a string; a non-string
                // regex is reported as unsupported.
                regex = (ArmrString) value;
            } else {
                throw new InvalidArmrRuleException("unsupported parameter \"" + parameter + "\" of \""
                        + ArmrHttpConstants.VALIDATE_KEY + "\". It takes one of " + types + ", "
                        + ArmrHttpConstants.MATCHERS_KEY + (regexAllowed ? " and " + ArmrHttpConstants.REGEX_KEY : ""));
            }
        }
        // e.g. validate(matchers: [integer]) alone fails here, as nothing names the inputs.
        if (type == null) {
            throw new InvalidArmrRuleException("\"" + ArmrHttpConstants.VALIDATE_KEY + "\" must name what it checks, one of " + types);
        }
        if (type == ArmrHttpValidationType.METHOD) {
            if (matchers != null || regex != null) {
                throw new InvalidArmrRuleException("\"" + ArmrHttpValidationType.METHOD + "\" validation takes only the allowed methods");
            }
            // Method validation has an empty name list and no regex; the validated methods go
            // where the pattern matchers go for other kinds.
            return new ArmrInputValidationImpl(type, ArmrList.EMPTY, validateMethods(targets), null);
        }
        // Every other kind needs at least one of matchers and regex.
        if (matchers == null && regex == null) {
            throw new InvalidArmrRuleException("\"" + ArmrHttpConstants.VALIDATE_KEY + "\" must give "
                    + ArmrHttpConstants.MATCHERS_KEY + (regexAllowed ? " or " + ArmrHttpConstants.REGEX_KEY : ""));
        }
        if (regex != null) {
            try {
                // Compiled only to check the syntax and then discarded; a regex such as "[" fails
                // with the compiler's description in the message.
                Pattern.compile(regex.toString());
            } catch (PatternSyntaxException e) {
                throw new InvalidArmrRuleException("invalid " + ArmrHttpConstants.REGEX_KEY + " \"" + regex + "\": " + e.getDescription());
            }
        }
        // A single name "id" is wrapped into ["id"], so both forms go through the same list check.
        ArmrObject names = targets instanceof ArmrString ? ArmrPrimitives.newArmrList(targets) : targets;
        if (!isListOfNonEmptyStrings(names)) {
            throw new InvalidArmrRuleException("\"" + type + "\" must be a name or a list of names");
        }
        // Without matchers an empty matcher list is stored; regex may be null.
        return new ArmrInputValidationImpl(type, (ArmrList) names,
                matchers == null ? ArmrList.EMPTY : validatePatternMatchers(matchers), regex);
    }

    private static ArmrList validateMethods(ArmrObject methods) throws InvalidArmrRuleException {
        List<ArmrObject> result = new ArrayList<>();
        // Accepts a single method constant such as get or a list such as [get, post]; an unknown
        // constant fails with every supported method listed.
        for (ArmrObject method : constants(methods, ArmrHttpValidationType.METHOD.getName())) {
            ArmrHttpMethodMatcher matcher = ArmrHttpMethodMatcher.fromConstant((ArmrConstant) method);
            if (matcher == null) {
                throw new InvalidArmrRuleException("unsupported HTTP method \"" + method + "\". Must be one of: "
                        + Arrays.asList(ArmrHttpMethodMatcher.values()));
            }
            result.add(matcher);
        }
        return ArmrPrimitives.newArmrList(result.toArray(new ArmrObject[0]));
    }

    private static ArmrList validatePatternMatchers(ArmrObject matchers) throws InvalidArmrRuleException {
        List<ArmrObject> result = new ArrayList<>();
        // Same mapping as for methods, against the pattern-matcher enum.
        for (ArmrObject name : constants(matchers, ArmrHttpConstants.MATCHERS_KEY)) {
            ArmrPatternMatcher matcher = ArmrPatternMatcher.fromConstant((ArmrConstant) name);
            if (matcher == null) {
                throw new InvalidArmrRuleException("unsupported matcher \"" + name + "\". Must be one of: "
                        + Arrays.asList(ArmrPatternMatcher.values()));
            }
            result.add(matcher);
        }
        return ArmrPrimitives.newArmrList(result.toArray(new ArmrObject[0]));
    }

    /**
     * Returns the entries of a constant or of a non-empty list of constants.
     */
    private static List<ArmrObject> constants(ArmrObject value, ArmrConstant context) throws InvalidArmrRuleException {
        List<ArmrObject> result = new ArrayList<>();
        // Any value that is neither a constant nor a list leaves the result empty, which fails
        // below.
        if (value instanceof ArmrConstant) {
            result.add(value);
        } else if (value instanceof ArmrList) {
            for (ArmrObjectIterator it = ((ArmrList) value).getObjectIterator(); it.hasNext() == ArmrBoolean.TRUE; ) {
                result.add(it.next());
            }
        }
        // Starts false for an empty result, so an empty list, a string or null all fail; one
        // non-constant entry in a list also fails.
        boolean allConstants = !result.isEmpty();
        for (ArmrObject entry : result) {
            allConstants &= entry instanceof ArmrConstant;
        }
        if (!allConstants) {
            throw new InvalidArmrRuleException("\"" + context + "\" must be a constant or a list of constants");
        }
        return result;
    }
}
