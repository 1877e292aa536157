/*
 * Validates the parsed symbol table of a library rule and assembles the result in an
 * ArmrLibraryBuilder. The constructor builds one sub-validator per concern (target OS, structure,
 * rule name, load operation, load paths, action), all over the same symbol table. validate feeds
 * the operation and action validators to the structure validator, checks the rule name and then
 * the allowed declarations, resolves the target OS list, and passes that list to path validation
 * before filling the builder. Any failing check stops the run with InvalidArmrRuleException.
 */
package renlera.impl.library.validators.v2;

import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.constants.ArmrLibraryConstants;
import renlera.api.core.ArmrRuleType;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.Validatable;
import renlera.impl.core.validators.ArmrActionValidator;
import renlera.impl.core.validators.RuleNameValidator;
import renlera.impl.core.validators.TargetOSValidator;
import renlera.impl.core.validators.v2.ArmrPathValidator;
import renlera.impl.core.validators.v2.ArmrRuleStructureValidator2_0Plus;
import renlera.impl.interpreter.ArmrInterpreterUtils;
import renlera.java.builder.ArmrLibraryBuilder;

import java.util.Map;

public class ArmrLibraryValidator2_0 implements Validatable<ArmrLibraryBuilder, InvalidArmrRuleException> {
    /**
     * Created once per instance and returned by validate, so a subclass can keep adding to the
     * same builder after calling super.validate.
     */
    protected final ArmrLibraryBuilder builder = new ArmrLibraryBuilder();
    private final RuleNameValidator ruleNameValidator;
    private final ArmrLibraryOperationValidator operationValidator;
    protected final ArmrRuleStructureValidator2_0Plus libraryStructureValidator;
    private final ArmrPathValidator pathValidator;
    /**
     * Not final so ArmrLibraryValidator2_3 can replace it after this constructor runs; validate
     * reads the field only when called, so it uses the replacement.
     */
    protected ArmrActionValidator actionValidator;
    private final TargetOSValidator targetOSValidator;


    public ArmrLibraryValidator2_0(Map<String, ArmrList> visitorSymbolTable) {
        // Both the target OS lookup and the rule name read the entry stored under the library key;
        // the OS value is found by the OS key inside that entry.
        targetOSValidator = new TargetOSValidator(ArmrInterpreterUtils.findArmrNamedValue(ArmrGeneralConstants.OS_KEY, visitorSymbolTable.get(ArmrLibraryConstants.LIBRARY_KEY.toString())));
        libraryStructureValidator = new ArmrRuleStructureValidator2_0Plus(visitorSymbolTable, ArmrRuleType.LIBRARY);
        ruleNameValidator = new RuleNameValidator(visitorSymbolTable.get(ArmrLibraryConstants.LIBRARY_KEY.toString()));
        operationValidator = new ArmrLibraryOperationValidator(visitorSymbolTable);
        pathValidator = new ArmrPathValidator(visitorSymbolTable);
        actionValidator = new ArmrLibraryActionValidator(visitorSymbolTable);
    }

    @Override
    public ArmrLibraryBuilder validate() throws InvalidArmrRuleException {
        libraryStructureValidator.feedValidators(operationValidator, actionValidator);
        ArmrString ruleName = ruleNameValidator.validateRuleName();
        libraryStructureValidator.validateAllowedDeclarations(ruleName);
        // Resolved before the builder chain because the same list is needed by path validation and
        // by the builder.
        ArmrList targetOSList = targetOSValidator.validateTargetOSList();
        // Java evaluates this chain left to right: the rule name is added, then the load paths are
        // validated and added, then the action. A failure in path or action validation therefore
        // leaves the rule name already in the builder.
        builder.addRuleName(ruleName).
                addLibraryList(pathValidator.validatePaths(ArmrLibraryConstants.LOAD_KEY, targetOSList)).
                addAction(actionValidator.validateArmrAction()).addTargetOSList(targetOSList);

        return builder;
    }
}
