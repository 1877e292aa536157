/*
 * Validates an http rule of the 2.0 language, read from the visitor's symbol table, and fills one
 * ArmrHttpBuilder with the rule name, data inputs, target OS list and whatever the feature check
 * adds. The constructor builds each helper validator from that table. validate() hands the
 * feature, input and action validators to the structure validator, then checks the rule name,
 * allowed declarations, action, data inputs, feature and target OS list in that order, so a
 * failure throws before later steps run. Subclasses change the outcome only through
 * supportedFeatures(), supportedCsrfAlgorithms() and the actionValidator field.
 */
package renlera.impl.http.validators.v2;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.constants.ArmrHttpConstants;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrRuleType;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.Validatable;
import renlera.impl.core.validators.ArmrActionValidator;
import renlera.impl.core.validators.RuleNameValidator;
import renlera.impl.core.validators.TargetOSValidator;
import renlera.impl.core.validators.v2.ArmrInputValidator;
import renlera.impl.core.validators.v2.ArmrRuleStructureValidator2_0Plus;
import renlera.impl.interpreter.ArmrInterpreterUtils;
import renlera.java.builder.ArmrHttpBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Validates an http rule of the 2.0 language, whose features are input validation, xss and
 * set-headers. Each later version adds to what its parent validates.
 */
public class ArmrHttpValidator2_0 implements Validatable<ArmrHttpBuilder, InvalidArmrRuleException> {

    /**
     * One builder per validator: each call to validate() writes into this same object and returns
     * it, and the 2.6 subclass adds its metadata to it afterwards.
     */
    protected final ArmrHttpBuilder builder = new ArmrHttpBuilder();
    protected final Map<String, ArmrList> visitorSymbolTable;
    protected final ArmrRuleStructureValidator2_0Plus structureValidator;
    private final RuleNameValidator ruleNameValidator;
    private final TargetOSValidator targetOSValidator;
    private final ArmrInputValidator inputValidator;
    /**
     * Not final so that later versions can swap in their own action validator.
     */
    protected ArmrActionValidator actionValidator;

    public ArmrHttpValidator2_0(Map<String, ArmrList> visitorSymbolTable) {
        this.visitorSymbolTable = visitorSymbolTable;
        this.structureValidator = new ArmrRuleStructureValidator2_0Plus(visitorSymbolTable, ArmrRuleType.HTTP);
        // The rule name and the target OS both come from the symbol-table entry under the http
        // key; findArmrNamedValue returns null when that entry is not a list.
        this.ruleNameValidator = new RuleNameValidator(visitorSymbolTable.get(ArmrGeneralConstants.HTTP_KEY.toString()));
        this.targetOSValidator = new TargetOSValidator(ArmrInterpreterUtils.findArmrNamedValue(
                ArmrGeneralConstants.OS_KEY, visitorSymbolTable.get(ArmrGeneralConstants.HTTP_KEY.toString())));
        this.inputValidator = new ArmrInputValidator(visitorSymbolTable);
        // A subclass constructor may overwrite this after super returns; validate() reads the
        // field, so the replacement is the one fed and run.
        this.actionValidator = new ArmrHttpActionValidator(visitorSymbolTable);
    }

    /**
     * Returns the feature declarations of the language version.
     */
    protected List<ArmrConstant> supportedFeatures() {
        // A fresh ArrayList is built on each call so an override can append to what super returns;
        // Arrays.asList alone is fixed-size and would reject add.
        return new ArrayList<>(Arrays.asList(
                ArmrHttpConstants.VALIDATE_KEY, ArmrHttpConstants.XSS_KEY, ArmrHttpConstants.SET_HEADERS_KEY));
    }

    /**
     * Returns the CSRF algorithms of the language version.
     */
    protected List<ArmrConstant> supportedCsrfAlgorithms() {
        return new ArrayList<>();
    }

    @Override
    public ArmrHttpBuilder validate() throws InvalidArmrRuleException {
        // Built on each call, so it gets the lists of the runtime class, e.g. six features and one
        // CSRF algorithm for a 2.2 validator.
        ArmrHttpFeatureValidator featureValidator =
                new ArmrHttpFeatureValidator(visitorSymbolTable, supportedFeatures(), supportedCsrfAlgorithms());
        structureValidator.feedValidators(featureValidator, inputValidator, actionValidator);
        ArmrString ruleName = ruleNameValidator.validateRuleName();
        structureValidator.validateAllowedDeclarations(ruleName);
        ArmrAction action = actionValidator.validateArmrAction();
        ArmrList dataInputs = inputValidator.validateDataInputs();
        featureValidator.validateFeature(builder, action, dataInputs);
        builder.addRuleName(ruleName).addDataInputs(dataInputs).addTargetOSList(targetOSValidator.validateTargetOSList());
        return builder;
    }
}
