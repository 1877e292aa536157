/*
 * Collects the declaration names a rule may use and rejects any other name found in the parser's
 * symbol table. The constructor seeds the list with the rule type's own name, and feedValidators
 * appends each validator's allowed keys. validateAllowedDeclarations then compares every
 * symbol-table key with the string form of each allowed constant. feedValidators must therefore be
 * called with all part validators before validation, or valid declarations are reported as
 * unsupported.
 */
package renlera.impl.core.validators.v2;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrRuleType;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.validators.FirstClassRuleObjectValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Checks that a rule of the 2.x languages declares only what the validators of its parts read.
 */
public class ArmrRuleStructureValidator2_0Plus {

    protected final Map<String, ArmrList> visitorSymbolTable;
    protected final ArmrRuleType ruleType;
    private final List<ArmrConstant> allowedDeclarations = new ArrayList<>();

    public ArmrRuleStructureValidator2_0Plus(Map<String, ArmrList> visitorSymbolTable, ArmrRuleType ruleType) {
        this.visitorSymbolTable = visitorSymbolTable;
        this.ruleType = ruleType;
        allowedDeclarations.add(ruleType.getName());
    }

    /**
     * Adds the declarations of the given validators to the allowed ones.
     */
    public void feedValidators(FirstClassRuleObjectValidator... validators) {
        for (FirstClassRuleObjectValidator validator : validators) {
            for (ArmrConstant key : validator.allowedKeys()) {
                // Duplicates are skipped, so the list printed in the error names each key once
                // even when two validators allow the same key.
                if (!allowedDeclarations.contains(key)) {
                    allowedDeclarations.add(key);
                }
            }
        }
    }

    public void validateAllowedDeclarations(ArmrString ruleName) throws InvalidArmrRuleException {
        for (String declaration : visitorSymbolTable.keySet()) {
            if (!isAllowed(declaration)) {
                // The message shows the list from index 1 on, leaving out the rule type name that
                // the constructor placed first.
                throw new InvalidArmrRuleException("unsupported declaration \"" + declaration + "\" in ARMR "
                        + ruleType.getName() + " rule \"" + ruleName + "\". Must be one of: "
                        + allowedDeclarations.subList(1, allowedDeclarations.size()));
            }
        }
    }

    private boolean isAllowed(String declaration) {
        for (ArmrConstant allowed : allowedDeclarations) {
            if (allowed.toString().equals(declaration)) {
                return true;
            }
        }
        return false;
    }
}
