/*
 * Turns the symbol table of a 1.4 http rule into a filled ArmrHttpBuilder. validate checks the
 * structure first, then reads the rule name, the request URIs, the validate declaration, the
 * action and the target OS in that order. It stops at the first InvalidArmrRuleException. The
 * accepted validation types and regex support come from two overridable methods, which the 1.5 and
 * 1.6 subclasses widen. The older action syntax is rewritten into the 2.0 shape so that
 * ArmrHttpActionValidator can check it.
 */
package renlera.impl.http.validators.v1;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.constants.ArmrHttpConstants;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.http.ArmrHttpFeaturePattern;
import renlera.api.http.ArmrHttpValidationType;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.Validatable;
import renlera.impl.core.validators.RuleNameValidator;
import renlera.impl.core.validators.TargetOSValidator;
import renlera.impl.http.validators.v2.ArmrHttpActionValidator;
import renlera.impl.http.validators.v2.utils.ArmrHttpValidatorUtils;
import renlera.impl.interpreter.ArmrInterpreterUtils;
import renlera.java.ArmrPrimitives;
import renlera.java.builder.ArmrHttpBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Validates an http rule of the 1.4 language. Its only feature is input validation of request
 * parameters:
 * <pre>
 * http("Numeric ids"):
 *     request("/account/*")
 *     validate(parameters: ["id"], matchers: [integer])
 *     action(protect, message: "bad id")
 * end http
 * </pre>
 * The action names its kind first and takes the parameters of the 2.0 actions.
 */
@Deprecated
public class ArmrHttpValidator1_4 implements Validatable<ArmrHttpBuilder, InvalidArmrRuleException> {

    /**
     * The builder is created with the validator, so every call to validate fills and returns this
     * same builder.
     */
    protected final ArmrHttpBuilder builder = new ArmrHttpBuilder();
    protected final Map<String, ArmrList> visitorSymbolTable;
    private final ArmrHttpStructureValidatorUpTo1_5 structureValidator;
    private final RuleNameValidator ruleNameValidator;
    private final TargetOSValidator targetOSValidator;

    public ArmrHttpValidator1_4(Map<String, ArmrList> visitorSymbolTable) {
        this.visitorSymbolTable = visitorSymbolTable;
        this.structureValidator = new ArmrHttpStructureValidatorUpTo1_5(visitorSymbolTable);
        // Both helpers read the http declaration of the table; the target OS comes from its os
        // named value.
        this.ruleNameValidator = new RuleNameValidator(visitorSymbolTable.get(ArmrGeneralConstants.HTTP_KEY.toString()));
        this.targetOSValidator = new TargetOSValidator(ArmrInterpreterUtils.findArmrNamedValue(
                ArmrGeneralConstants.OS_KEY, visitorSymbolTable.get(ArmrGeneralConstants.HTTP_KEY.toString())));
    }

    /**
     * Returns the kinds of input the language version validates.
     */
    protected List<ArmrHttpValidationType> validationTypes() {
        // Returns a new mutable list so that subclasses can call super and then add their own
        // types, as 1.5 and 1.6 do.
        return new ArrayList<>(Collections.singletonList(ArmrHttpValidationType.PARAMETERS));
    }

    /**
     * True when the language version has the {@code regex} of {@code validate}.
     */
    protected boolean isRegexSupported() {
        return false;
    }

    @Override
    public ArmrHttpBuilder validate() throws InvalidArmrRuleException {
        structureValidator.validateHttpStructure();
        ArmrString ruleName = ruleNameValidator.validateRuleName();
        ArmrList uris = visitorSymbolTable.get(ArmrHttpConstants.REQUEST_KEY.toString());
        // An empty request list is let through; only a non-empty list must hold non-empty URI
        // strings.
        if (uris.isEmpty() == ArmrBoolean.FALSE && !ArmrHttpValidatorUtils.isValidListOfNonEmptyUris(uris)) {
            throw new InvalidArmrRuleException("\"" + ArmrHttpConstants.REQUEST_KEY + "\" must list non-empty URI strings");
        }
        // The feature is always input validation in this version. The validate declaration is
        // checked with this version's types and its regex support.
        return builder.addRuleName(ruleName)
                .addSecurityFeature(ArmrHttpFeaturePattern.INPUT_VALIDATION)
                .addUriValues(uris)
                .addInputValidation(ArmrHttpValidatorUtils.validateInputValidation(
                        visitorSymbolTable.get(ArmrHttpConstants.VALIDATE_KEY.toString()), validationTypes(), isRegexSupported()))
                .addAction(new ArmrHttpActionValidator(actionTable()).validateArmrAction())
                .addTargetOSList(targetOSValidator.validateTargetOSList());
    }

    /**
     * Turns {@code action(protect, message: "...")} into the symbol table of the 2.0 action
     * {@code protect(message: "...")}.
     */
    private Map<String, ArmrList> actionTable() throws InvalidArmrRuleException {
        ArmrObjectIterator it = visitorSymbolTable.get(ArmrGeneralConstants.ACTION_KEY.toString()).getObjectIterator();
        // The first item is the action kind. An empty action gives null here, so it fails the
        // check below.
        ArmrObject actionType = it.hasNext() == ArmrBoolean.TRUE ? it.next() : null;
        if (!(actionType instanceof ArmrConstant)) {
            // The message lists the allowed kinds, taken from an action validator built over the
            // whole table.
            throw new InvalidArmrRuleException("\"" + ArmrGeneralConstants.ACTION_KEY + "\" must start with one of: "
                    + new ArmrHttpActionValidator(visitorSymbolTable).allowedKeys());
        }
        List<ArmrObject> parameters = new ArrayList<>();
        // Every item after the kind becomes a 2.0 parameter, and their order is kept.
        while (it.hasNext() == ArmrBoolean.TRUE) {
            parameters.add(it.next());
        }
        // For action(protect, message: "bad id") the result maps "protect" to [message: "bad id"],
        // which is the table shape passed to ArmrHttpActionValidator.
        return Collections.singletonMap(actionType.toString(),
                ArmrPrimitives.newArmrList(parameters.toArray(new ArmrObject[0])));
    }
}
