/*
 * Validates a 2.1 DNS rule read from the visitor's symbol table and fills a DNS builder with its
 * name, lookup target, action and target OS list. The constructor builds one helper per section,
 * each given its own symbol-table entry. The validate method registers the lookup and action
 * helpers with the structure validator, checks the rule name and the allowed declarations, then
 * asks each helper for its value in turn. Later versions replace the action helper or extend
 * validate, so those fields are protected.
 */
package renlera.impl.dns.validators.v2;

import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.constants.ArmrDnsConstants;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.core.ArmrRuleType;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.Validatable;
import renlera.impl.core.validators.ArmrActionValidator;
import renlera.impl.core.validators.RuleNameValidator;
import renlera.impl.core.validators.TargetOSValidator;
import renlera.impl.core.validators.v2.ArmrRuleStructureValidator2_0Plus;
import renlera.impl.interpreter.ArmrInterpreterUtils;
import renlera.java.builder.ArmrDnsBuilder;

import java.util.Map;

public class ArmrDnsValidator2_1 implements Validatable<ArmrDnsBuilder, InvalidArmrRuleException> {

    /**
     * The validate method returns this same builder, and subclasses write further sections into
     * it.
     */
    protected final ArmrDnsBuilder builder = new ArmrDnsBuilder();

    private final TargetOSValidator targetOSValidator;

    protected final ArmrRuleStructureValidator2_0Plus structureValidator;

    private final RuleNameValidator ruleNameValidator;

    private final DnsLookupValidator lookupValidator;

    /**
     * Not final, so a subclass constructor can replace it after this constructor has run.
     */
    protected ArmrActionValidator actionValidator;

    public ArmrDnsValidator2_1(Map<String, ArmrList> visitorSymbolTable) {
        this.targetOSValidator = new TargetOSValidator(ArmrInterpreterUtils.findArmrNamedValue(ArmrGeneralConstants.OS_KEY, visitorSymbolTable.get(ArmrDnsConstants.DNS_KEY.toString())));
        this.structureValidator = new ArmrRuleStructureValidator2_0Plus(visitorSymbolTable, ArmrRuleType.DNS);
        this.ruleNameValidator = new RuleNameValidator(visitorSymbolTable.get(ArmrDnsConstants.DNS_KEY.toString()));
        this.lookupValidator = new DnsLookupValidator(visitorSymbolTable.get(ArmrDnsConstants.LOOKUP_KEY.toString()));
        this.actionValidator = new ArmrDnsActionValidator(visitorSymbolTable);
    }

    @Override
    public ArmrDnsBuilder validate() throws InvalidArmrRuleException {
        // Runs before the declaration check below, so these helpers are registered by the time
        // that check runs.
        structureValidator.feedValidators(lookupValidator, actionValidator);
        ArmrString ruleName = ruleNameValidator.validateRuleName();
        structureValidator.validateAllowedDeclarations(ruleName);
        return builder
                .addRuleName(ruleName)
                .addLookupTarget(lookupValidator.validateTarget())
                .addAction(actionValidator.validateArmrAction())
                .addTargetOSList(targetOSValidator.validateTargetOSList());
    }
}
