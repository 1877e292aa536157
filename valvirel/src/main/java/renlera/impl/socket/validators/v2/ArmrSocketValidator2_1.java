/*
 * Validates a socket rule from the interpreter's symbol table and gathers the checked parts in a
 * builder. The constructor makes one sub-validator per concern, taking the OS and rule-name input
 * from the socket-key entry and the rest from the whole table. validate hands the operation and
 * action validators to the structure validator, then checks the rule name, the allowed
 * declarations, the operation, the action, their cross-check and the target OS list in turn. Each
 * result goes into the builder, and the first failure throws InvalidArmrRuleException.
 */
package renlera.impl.socket.validators.v2;

import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.constants.ArmrSocketConstants;
import renlera.api.core.ArmrAction;
import renlera.api.socket.ArmrSocketOperation;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.Validatable;
import renlera.impl.core.validators.ArmrActionValidator;
import renlera.impl.core.validators.RuleNameValidator;
import renlera.impl.core.validators.TargetOSValidator;
import renlera.impl.interpreter.ArmrInterpreterUtils;
import renlera.java.builder.ArmrSocketBuilder;

import java.util.Map;

public class ArmrSocketValidator2_1 implements Validatable<ArmrSocketBuilder, InvalidArmrRuleException> {

    /**
     * One builder per instance, protected so subclasses can add more fields to it after this
     * class's validate has filled it.
     */
    protected final ArmrSocketBuilder builder = new ArmrSocketBuilder();
    private final TargetOSValidator targetOSValidator;
    protected final ArmrSocketStructureValidator structureValidator;
    private final RuleNameValidator ruleNameValidator;
    private final ArmrSocketOperationValidator operationValidator;
    /**
     * Left non-final and protected so a subclass constructor can replace it; validate reads the
     * field when called, so the replacement is the validator that is fed and run.
     */
    protected ArmrActionValidator actionValidator;

    public ArmrSocketValidator2_1(Map<String, ArmrList> visitorSymbolTable) {
        this.targetOSValidator = new TargetOSValidator(ArmrInterpreterUtils.findArmrNamedValue(ArmrGeneralConstants.OS_KEY, visitorSymbolTable.get(ArmrSocketConstants.SOCKET_KEY.toString())));
        this.structureValidator = new ArmrSocketStructureValidator(visitorSymbolTable);
        this.ruleNameValidator = new RuleNameValidator(visitorSymbolTable.get(ArmrSocketConstants.SOCKET_KEY.toString()));
        this.operationValidator = new ArmrSocketOperationValidator(visitorSymbolTable);
        this.actionValidator = new ArmrSocketActionValidator(visitorSymbolTable);
    }

    @Override
    public ArmrSocketBuilder validate() throws InvalidArmrRuleException {
        // validate structure first
        structureValidator.feedValidators(operationValidator, actionValidator);

        // get the rule name and validate that declarations with that rule name follow the standards
        ArmrString ruleName = ruleNameValidator.validateRuleName();

        // Needs the rule name from the previous step, so it cannot move above it.
        structureValidator.validateAllowedDeclarations(ruleName);

        // then validate each section
        ArmrSocketOperation operation = operationValidator.validateOperation();
        ArmrAction action = actionValidator.validateArmrAction();

        // Needs both section results, so it runs only after both sections have validated.
        structureValidator.crossValidate(operation, action);

        // The target OS list is checked last, so it is reached only when every earlier step
        // succeeded.
        return builder.addRuleName(ruleName)
                .addSocketOperation(operation)
                .addAction(action)
                .addTargetOSList(targetOSValidator.validateTargetOSList());
    }
}
