/*
 * Validates a parsed process rule and assembles it into an ArmrProcessBuilder. The constructor
 * takes the process object from the visitor's symbol table and creates one helper validator per
 * concern: structure, rule name, target OS, execute operation, paths and action. validate()
 * registers the operation and action validators with the structure validator. It then checks the
 * name, allowed declarations, execute presence and target OS before filling the builder.
 */
package renlera.impl.process.validators.v2;

import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.constants.ArmrProcessConstants;
import renlera.api.core.ArmrRuleType;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.Validatable;
import renlera.impl.core.validators.ArmrActionValidator;
import renlera.impl.core.validators.RuleNameValidator;
import renlera.impl.core.validators.TargetOSValidator;
import renlera.impl.core.validators.v2.ArmrPathValidator;
import renlera.impl.core.validators.v2.ArmrRuleStructureValidator2_0Plus;
import renlera.impl.interpreter.ArmrInterpreterUtils;
import renlera.java.builder.ArmrProcessBuilder;

import java.util.Map;

public class ArmrProcessValidator2_0
         implements Validatable<ArmrProcessBuilder, InvalidArmrRuleException>
{
    protected final ArmrProcessBuilder builder;

    protected final ArmrRuleStructureValidator2_0Plus structureValidator;
    /**
     * Not final, so a subclass constructor can replace it with a version-specific action
     * validator. validate() reads the field when it is called, so it picks up the replacement.
     */
    protected       ArmrActionValidator               actionValidator;
    private final   TargetOSValidator                 targetOSValidator;
    private final   RuleNameValidator                 ruleNameValidator;
    private final   ArmrProcessOperationValidator     operationValidator;
    private final   ArmrPathValidator                 pathValidator;

    public ArmrProcessValidator2_0(Map<String, ArmrList> visitorSymbolTable)
    {
        this.builder = new ArmrProcessBuilder();
        // The rule-name validator and the target-OS validator both read from this one process
        // object.
        ArmrObject processRuleObject = visitorSymbolTable.get(ArmrProcessConstants.PROCESS_KEY.toString());
        this.targetOSValidator    = new TargetOSValidator(ArmrInterpreterUtils
                                            .findArmrNamedValue(ArmrGeneralConstants.OS_KEY,
                                                                processRuleObject));
        this.structureValidator   = new ArmrRuleStructureValidator2_0Plus(visitorSymbolTable, ArmrRuleType.PROCESS);
        this.ruleNameValidator    = new RuleNameValidator(processRuleObject);
        this.operationValidator   = new ArmrProcessOperationValidator(visitorSymbolTable);
        this.pathValidator        = new ArmrPathValidator(visitorSymbolTable);
        this.actionValidator      = new ArmrProcessActionValidator(visitorSymbolTable);
    }

    @Override
    public ArmrProcessBuilder validate()
            throws InvalidArmrRuleException
    {
        // Registers the operation and action validators, whose allowedKeys lists supply execute
        // and the action keys, before validateAllowedDeclarations runs two lines below.
        this.structureValidator.feedValidators(operationValidator, actionValidator);
        ArmrString ruleName     = ruleNameValidator.validateRuleName();
        this.structureValidator.validateAllowedDeclarations(ruleName);
        // Fails before the target OS list is validated or the execute paths are read.
        this.operationValidator.checkExecuteOperation();
        ArmrList   targetOSList = targetOSValidator.validateTargetOSList();
        // The target OS list is validated first because path validation for execute takes it as
        // input. The action is validated in the last builder step.
        return builder.addTargetOSList(targetOSList)
                .addRuleName(ruleName)
                .addProcessList(this.pathValidator.validatePaths(ArmrProcessConstants.EXECUTE_KEY, targetOSList))
                .addAction(this.actionValidator.validateArmrAction());
    }
}
