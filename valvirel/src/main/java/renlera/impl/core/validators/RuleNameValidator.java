/*
 * Takes the parameter list recorded for a rule's opening keyword and, in one pass of its iterator,
 * pulls the name from the front. It then rejects any trailing parameter that is not named os. The
 * values given to os are not inspected here.
 */
package renlera.impl.core.validators;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.core.ArmrObjectIterator;
import renlera.impl.core.InvalidArmrRuleException;

/**
 * Validates the parameters of the declaration that opens a rule, {@code keyword("name", os: [...])}:
 * a non-empty name first, then at most the {@code os} list.
 */
public class RuleNameValidator extends ArmrValidatorBase {

    public RuleNameValidator(ArmrObject ruleDeclarationList) {
        super(ruleDeclarationList);
    }

    public ArmrString validateRuleName() throws InvalidArmrRuleException {
        // The object handed to the constructor must be an ArmrList; anything else throws
        // ClassCastException here.
        ArmrObjectIterator it = ((ArmrList) validatableObject).getObjectIterator();
        // An empty list leaves name null, which fails the instanceof test below and produces the
        // missing-name error.
        ArmrObject name = it.hasNext() == ArmrBoolean.TRUE ? it.next() : null;
        if (!(name instanceof ArmrString) || ((ArmrString) name).isEmpty() == ArmrBoolean.TRUE) {
            throw new InvalidArmrRuleException("ARMR rules must start with a non-empty name string");
        }
        while (it.hasNext() == ArmrBoolean.TRUE) {
            ArmrObject parameter = it.next();
            // Every os parameter passes this check, repeated ones included. For example,
            // ("my-rule", os: [linux]) is accepted, while ("my-rule", "extra") fails on "extra".
            if (!(parameter instanceof ArmrNamedValue)
                    || !((ArmrNamedValue) parameter).getName().equals(ArmrGeneralConstants.OS_KEY)) {
                throw new InvalidArmrRuleException("unsupported rule parameter \"" + parameter
                        + "\". A rule takes its name and \"" + ArmrGeneralConstants.OS_KEY + "\"");
            }
        }
        return (ArmrString) name;
    }
}
