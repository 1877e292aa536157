/*
 * Checks the declarations of a 2.0 to 2.2 sql rule and fills an ArmrSqlBuilder. The constructor
 * reads the rule declaration and sets up the name, target-OS, input and action validators.
 * validate first feeds itself and the input and action validators to the structure validator, then
 * checks the rule name and the allowed declarations, and requires a non-empty input. It then adds
 * the injection type, vendor, inputs, action and target OS to the builder in that order, so the
 * first failing part raises the exception.
 */
package renlera.impl.sql.validators.v2;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.constants.ArmrSqlConstants;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.core.ArmrRuleType;
import renlera.api.sql.ArmrSqlInjectionType;
import renlera.api.sql.ArmrSqlVendor;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.Validatable;
import renlera.impl.core.validators.ArmrActionValidator;
import renlera.impl.core.validators.FirstClassRuleObjectValidator;
import renlera.impl.core.validators.RuleNameValidator;
import renlera.impl.core.validators.TargetOSValidator;
import renlera.impl.core.validators.v2.ArmrInputValidator;
import renlera.impl.core.validators.v2.ArmrRuleStructureValidator2_0Plus;
import renlera.impl.interpreter.ArmrInterpreterUtils;
import renlera.impl.sql.ArmrSqlInjectionTypeImpl;
import renlera.impl.sql.ArmrSqlVendorImpl;
import renlera.java.ArmrPrimitives;
import renlera.java.builder.ArmrSqlBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Validates an sql rule of the 2.0 to 2.2 languages:
 * <pre>
 * sql("SQL injection"):
 *     injection(successful-attempt, failed-attempt, permit: query-provided)
 *     vendor(mysql, options: ["ansiquotes"])
 *     input(http)
 *     protect(message: "SQL injection blocked")
 * end sql
 * </pre>
 * {@code injection} names the attempts to act on, and takes named configuration values that the
 * rule storage checks ({@code permit: query-provided} lets queries made wholly of input data run).
 * {@code vendor} names the database ({@code any} when left out) and its settings; {@code input} is
 * required.
 */
public class ArmrSqlValidator2_0
        implements Validatable<ArmrSqlBuilder, InvalidArmrRuleException>, FirstClassRuleObjectValidator {

    private static final List<ArmrConstant> ATTEMPTS =
            Arrays.asList(ArmrSqlConstants.SUCCESSFUL_ATTEMPT_KEY, ArmrSqlConstants.FAILED_ATTEMPT_KEY);

    /**
     * Filled and returned by validate(). The field is protected, so a subclass can keep adding to
     * the same builder after calling validate().
     */
    protected final ArmrSqlBuilder builder = new ArmrSqlBuilder();
    protected final Map<String, ArmrList> visitorSymbolTable;
    protected final ArmrRuleStructureValidator2_0Plus structureValidator;
    private final RuleNameValidator ruleNameValidator;
    private final TargetOSValidator targetOSValidator;
    private final ArmrInputValidator inputValidator;
    /**
     * Not final so that later versions can swap in their own action validator.
     */
    protected ArmrActionValidator actionValidator;

    public ArmrSqlValidator2_0(Map<String, ArmrList> visitorSymbolTable) {
        this.visitorSymbolTable = visitorSymbolTable;
        ArmrList ruleDeclaration = visitorSymbolTable.get(ArmrSqlConstants.SQL_KEY.toString());
        this.structureValidator = new ArmrRuleStructureValidator2_0Plus(visitorSymbolTable, ArmrRuleType.SQL);
        this.ruleNameValidator = new RuleNameValidator(ruleDeclaration);
        // The target OS list comes from the os named value inside the rule declaration, not from a
        // declaration of its own.
        this.targetOSValidator = new TargetOSValidator(
                ArmrInterpreterUtils.findArmrNamedValue(ArmrGeneralConstants.OS_KEY, ruleDeclaration));
        this.inputValidator = new ArmrInputValidator(visitorSymbolTable);
        this.actionValidator = new ArmrSqlActionValidator(visitorSymbolTable);
    }

    @Override
    public ArmrSqlBuilder validate() throws InvalidArmrRuleException {
        // Feeding must come before validateAllowedDeclarations. Otherwise the injection and vendor
        // keys, and those of the input and action validators, would not be accepted there.
        structureValidator.feedValidators(this, inputValidator, actionValidator);
        ArmrString ruleName = ruleNameValidator.validateRuleName();
        structureValidator.validateAllowedDeclarations(ruleName);
        ArmrList dataInputs = inputValidator.validateDataInputs();
        // Inputs are checked before the builder chain, so a rule with no input fails on that even
        // if its injection is also wrong.
        if (dataInputs.isEmpty() == ArmrBoolean.TRUE) {
            throw new InvalidArmrRuleException("missing \"" + ArmrGeneralConstants.INPUT_KEY + "\" declaration for ARMR sql rule");
        }
        return builder.addRuleName(ruleName)
                .addSqlInjectionType(validateInjection())
                .addVendor(validateVendor())
                .addDataInputs(dataInputs)
                .addAction(actionValidator.validateArmrAction())
                .addTargetOSList(targetOSValidator.validateTargetOSList());
    }

    private ArmrSqlInjectionType validateInjection() throws InvalidArmrRuleException {
        ArmrList injection = visitorSymbolTable.get(ArmrSqlConstants.INJECTION_KEY.toString());
        if (injection == null) {
            throw new InvalidArmrRuleException("missing \"" + ArmrSqlConstants.INJECTION_KEY + "\" declaration for ARMR sql rule");
        }
        List<ArmrObject> attempts = new ArrayList<>();
        List<ArmrObject> configuration = new ArrayList<>();
        ArmrBoolean permitQueryProvided = ArmrBoolean.FALSE;
        // Named values all go into the configuration without further checks here. Other entries
        // must be one of the two attempts and must not repeat. For example,
        // injection(failed-attempt, permit: query-provided) gives successful FALSE, failed TRUE,
        // configuration [permit: query-provided] and the permit flag TRUE.
        for (ArmrObjectIterator it = injection.getObjectIterator(); it.hasNext() == ArmrBoolean.TRUE; ) {
            ArmrObject parameter = it.next();
            if (parameter instanceof ArmrNamedValue) {
                configuration.add(parameter);
                // Only the exact pair permit: query-provided sets the flag. A permit with any
                // other value stays in the configuration and the flag stays FALSE.
                if (((ArmrNamedValue) parameter).getName().equals(ArmrSqlConstants.PERMIT_KEY)
                        && ArmrSqlConstants.QUERY_PROVIDED_KEY.equals(((ArmrNamedValue) parameter).getArmrObject())) {
                    permitQueryProvided = ArmrBoolean.TRUE;
                }
            } else if (ATTEMPTS.contains(parameter) && !attempts.contains(parameter)) {
                attempts.add(parameter);
            } else {
                throw new InvalidArmrRuleException("unsupported parameter \"" + parameter + "\" of \""
                        + ArmrSqlConstants.INJECTION_KEY + "\". It names " + ATTEMPTS);
            }
        }
        // A declaration with only named values, such as injection(permit: query-provided), names
        // no attempt and is rejected.
        if (attempts.isEmpty()) {
            throw new InvalidArmrRuleException("\"" + ArmrSqlConstants.INJECTION_KEY + "\" must name at least one of: " + ATTEMPTS);
        }
        return new ArmrSqlInjectionTypeImpl(
                ArmrBoolean.valueOf(attempts.contains(ArmrSqlConstants.SUCCESSFUL_ATTEMPT_KEY)),
                ArmrBoolean.valueOf(attempts.contains(ArmrSqlConstants.FAILED_ATTEMPT_KEY)),
                ArmrPrimitives.newArmrList(configuration.toArray(new ArmrObject[0])),
                permitQueryProvided);
    }

    private ArmrSqlVendor validateVendor() throws InvalidArmrRuleException {
        ArmrList vendor = visitorSymbolTable.get(ArmrSqlConstants.VENDOR_KEY.toString());
        // Without a vendor declaration, the rule applies to the any vendor with no options.
        if (vendor == null) {
            return new ArmrSqlVendorImpl(ArmrSqlConstants.ANY_KEY, ArmrList.EMPTY);
        }
        ArmrObjectIterator it = vendor.getObjectIterator();
        // The name must come first. An empty declaration gives null, which fails the instanceof
        // check.
        ArmrObject name = it.hasNext() == ArmrBoolean.TRUE ? it.next() : null;
        if (!(name instanceof ArmrConstant)) {
            throw new InvalidArmrRuleException("\"" + ArmrSqlConstants.VENDOR_KEY + "\" must start with the vendor name, e.g. mysql");
        }
        ArmrObject options = it.hasNext() == ArmrBoolean.TRUE ? it.next() : null;
        if (options == null) {
            return new ArmrSqlVendorImpl((ArmrConstant) name, ArmrList.EMPTY);
        }
        ArmrObject optionList = options instanceof ArmrNamedValue
                && ((ArmrNamedValue) options).getName().equals(ArmrSqlConstants.OPTIONS_KEY)
                ? ((ArmrNamedValue) options).getArmrObject() : null;
        // Rejects a third entry, and a second entry that is not options: with a list of strings.
        // vendor(x, options: ["a"]) gives name x and options ["a"].
        if (it.hasNext() == ArmrBoolean.TRUE || !ArmrInterpreterUtils.isListOf(optionList, ArmrString.class)) {
            throw new InvalidArmrRuleException("\"" + ArmrSqlConstants.VENDOR_KEY + "\" takes after the name only "
                    + ArmrSqlConstants.OPTIONS_KEY + ": [\"setting\", ...]");
        }
        return new ArmrSqlVendorImpl((ArmrConstant) name, (ArmrList) optionList);
    }

    @Override
    public List<ArmrConstant> allowedKeys() {
        // Lists only the declarations this validator reads itself. The input and action
        // declarations are handled by the validators fed alongside it in validate().
        return Arrays.asList(ArmrSqlConstants.INJECTION_KEY, ArmrSqlConstants.VENDOR_KEY);
    }
}
