package renlera.impl.core.validators.v2;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrActionAttribute;
import renlera.api.core.ArmrActionTarget;
import renlera.api.core.ArmrRuleType;
import renlera.impl.core.InvalidArmrRuleException;

import java.util.Map;

/**
 * Action validator for rule types whose actions may act on a target, e.g.
 * {@code protect(connection: secure)}; such an action is an
 * {@link renlera.api.core.ArmrActionWithAttribute}.
 */
public abstract class ArmrActionWithAttributeValidator2_3Plus extends ArmrActionValidator2_3Plus {

    protected ArmrActionWithAttributeValidator2_3Plus(Map<String, ArmrList> visitorSymbolTable, ArmrRuleType ruleType) {
        super(visitorSymbolTable, ruleType);
    }

    /**
     * Redeclared abstract so every subclass must map parameter names to targets; the base default,
     * which has no targets, cannot be inherited.
     */
    @Override
    protected abstract ArmrActionTarget lookForActionTarget(ArmrConstant name);

    /**
     * Called only after validateAttribute has accepted the attribute for its target; must return
     * the attribute's configuration as a list of named values.
     */
    @Override
    protected abstract ArmrList validateAttributeConfigMap(ArmrObject targetObjValue, ArmrActionAttribute attributeType)
            throws InvalidArmrRuleException;
}
