/*
 * Checks the request, ignore and undetermined declarations of one sanitization rule, along with
 * its action, and fills an ArmrSanitizationBuilder. validate() feeds this object and the action
 * validator to the structure validator before checking the name and the allowed declarations, then
 * validates each optional declaration. validateUndetermined and validateValues are protected so
 * later versions can reuse them.
 */
package renlera.impl.sanitization.validators.v2;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.constants.ArmrHttpConstants;
import renlera.api.constants.ArmrSanitizationConstants;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.core.ArmrRuleType;
import renlera.api.sanitization.ArmrUndetermined;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.Validatable;
import renlera.impl.core.validators.ArmrActionValidator;
import renlera.impl.core.validators.FirstClassRuleObjectValidator;
import renlera.impl.core.validators.RuleNameValidator;
import renlera.impl.core.validators.TargetOSValidator;
import renlera.impl.core.validators.v2.ArmrRuleStructureValidator2_0Plus;
import renlera.impl.http.validators.v2.utils.ArmrHttpValidatorUtils;
import renlera.impl.interpreter.ArmrInterpreterUtils;
import renlera.impl.sanitization.ArmrIgnoreImpl;
import renlera.java.builder.ArmrSanitizationBuilder;
import renlera.java.builder.ArmrUndeterminedBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Validates a sanitization rule of the 2.3 to 2.5 languages:
 * <pre>
 * sanitization("Sanitize search"):
 *     request("/search/*")
 *     ignore("page")
 *     undetermined(values: safe)
 *     protect(message: "unsanitized input")
 * end sanitization
 * </pre>
 * {@code request} lists the URIs (none for all), {@code ignore} the names left alone, and
 * {@code undetermined} says whether values whose origin cannot be told are safe (they are unsafe
 * when it is left out).
 */
public class ArmrSanitizationValidator2_3
        implements Validatable<ArmrSanitizationBuilder, InvalidArmrRuleException>, FirstClassRuleObjectValidator {

    protected final ArmrSanitizationBuilder builder = new ArmrSanitizationBuilder();
    protected final Map<String, ArmrList> visitorSymbolTable;
    protected final ArmrRuleStructureValidator2_0Plus structureValidator;
    private final RuleNameValidator ruleNameValidator;
    private final TargetOSValidator targetOSValidator;
    /**
     * Final here, unlike the marshal validator's action validator, so subclasses cannot swap it.
     */
    private final ArmrActionValidator actionValidator;

    public ArmrSanitizationValidator2_3(Map<String, ArmrList> visitorSymbolTable) {
        this.visitorSymbolTable = visitorSymbolTable;
        ArmrList ruleDeclaration = visitorSymbolTable.get(ArmrSanitizationConstants.SANITIZATION_KEY.toString());
        this.structureValidator = new ArmrRuleStructureValidator2_0Plus(visitorSymbolTable, ArmrRuleType.SANITIZATION);
        this.ruleNameValidator = new RuleNameValidator(ruleDeclaration);
        this.targetOSValidator = new TargetOSValidator(
                ArmrInterpreterUtils.findArmrNamedValue(ArmrGeneralConstants.OS_KEY, ruleDeclaration));
        this.actionValidator = new ArmrSanitizationActionValidator(visitorSymbolTable);
    }

    @Override
    public ArmrSanitizationBuilder validate() throws InvalidArmrRuleException {
        // Must come before validateAllowedDeclarations, so the structure check accepts the keys of
        // this validator and of the action validator.
        structureValidator.feedValidators(this, actionValidator);
        ArmrString ruleName = ruleNameValidator.validateRuleName();
        structureValidator.validateAllowedDeclarations(ruleName);

        // request is optional; a missing request becomes the empty list below.
        ArmrList uris = visitorSymbolTable.get(ArmrHttpConstants.REQUEST_KEY.toString());
        if (uris != null && !ArmrHttpValidatorUtils.isValidListOfNonEmptyUris(uris)) {
            throw new InvalidArmrRuleException("\"" + ArmrHttpConstants.REQUEST_KEY + "\" must list non-empty URI strings");
        }
        ArmrList ignore = visitorSymbolTable.get(ArmrSanitizationConstants.IGNORE_KEY.toString());
        if (ignore != null) {
            // Uses the same non-empty URI list check as request.
            if (!ArmrHttpValidatorUtils.isValidListOfNonEmptyUris(ignore)) {
                throw new InvalidArmrRuleException("\"" + ArmrSanitizationConstants.IGNORE_KEY + "\" must list non-empty names");
            }
            // The builder gets an ignore only when the declaration exists.
            builder.addIgnore(new ArmrIgnoreImpl(ignore));
        }
        return builder.addRuleName(ruleName)
                .addUriPaths(uris == null ? ArmrList.EMPTY : uris)
                .addUndetermined(validateUndetermined())
                .addAction(actionValidator.validateArmrAction())
                .addTargetOSList(targetOSValidator.validateTargetOSList());
    }

    /**
     * Validates {@code undetermined(values: safe)}; unsafe when the rule leaves it out.
     */
    protected ArmrUndetermined validateUndetermined() throws InvalidArmrRuleException {
        // Stays FALSE when undetermined is absent or has no entries.
        ArmrBoolean isSafe = ArmrBoolean.FALSE;
        ArmrList undetermined = visitorSymbolTable.get(ArmrSanitizationConstants.UNDETERMINED_KEY.toString());
        if (undetermined != null) {
            // Every entry must be a valid values entry, and the last one wins:
            // undetermined(values: safe, values: unsafe) gives FALSE.
            for (ArmrObjectIterator it = undetermined.getObjectIterator(); it.hasNext() == ArmrBoolean.TRUE; ) {
                isSafe = validateValues(it.next());
            }
        }
        // Only isSafe is set here.
        return new ArmrUndeterminedBuilder().setIsSafe(isSafe).createArmrObject();
    }

    /**
     * Validates the {@code values: safe} (or {@code unsafe}) entry of {@code undetermined}.
     */
    protected static ArmrBoolean validateValues(ArmrObject entry) throws InvalidArmrRuleException {
        // Only a values: entry with safe or unsafe returns; any other name, value or bare
        // parameter falls through to the throw.
        if (entry instanceof ArmrNamedValue
                && ((ArmrNamedValue) entry).getName().equals(ArmrSanitizationConstants.VALUES_KEY)) {
            ArmrObject value = ((ArmrNamedValue) entry).getArmrObject();
            if (ArmrSanitizationConstants.SAFE_KEY.equals(value)) {
                return ArmrBoolean.TRUE;
            }
            if (ArmrSanitizationConstants.UNSAFE_KEY.equals(value)) {
                return ArmrBoolean.FALSE;
            }
        }
        throw new InvalidArmrRuleException("unsupported parameter \"" + entry + "\" of \""
                + ArmrSanitizationConstants.UNDETERMINED_KEY + "\". It takes " + ArmrSanitizationConstants.VALUES_KEY
                + ": " + ArmrSanitizationConstants.SAFE_KEY + " or " + ArmrSanitizationConstants.UNSAFE_KEY);
    }

    /**
     * The optional declarations this rule type accepts beyond the rule and action declarations.
     */
    @Override
    public List<ArmrConstant> allowedKeys() {
        return Arrays.asList(ArmrHttpConstants.REQUEST_KEY, ArmrSanitizationConstants.IGNORE_KEY,
                ArmrSanitizationConstants.UNDETERMINED_KEY);
    }
}
