/*
 * Applies the same socket action rules as the base socket validator, but on top of the 2_3Plus
 * attribute validator. Connection is the only target, attribute values must be constants and
 * produce empty lists, and the action keys are limited to allow, detect and protect.
 */
package renlera.impl.socket.validators.v2;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.core.ArmrActionAttribute;
import renlera.api.core.ArmrActionTarget;
import renlera.api.core.ArmrRuleType;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.validators.v2.ArmrActionWithAttributeValidator2_3Plus;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ArmrSocketActionValidator2_3 extends ArmrActionWithAttributeValidator2_3Plus {

    /**
     * One fixed-size list from Arrays.asList is shared by all instances and handed out directly,
     * so a set call on it changes what later callers see.
     */
    private static final List<ArmrConstant> SUPPORTED_ACTIONS =
            Arrays.asList(
                    ArmrGeneralConstants.ALLOW_KEY,
                    ArmrGeneralConstants.DETECT_KEY,
                    ArmrGeneralConstants.PROTECT_KEY);


    public ArmrSocketActionValidator2_3(Map<String, ArmrList> visitorSymbolTable) {
        // Gives the base the caller's symbol table and the socket rule type.
        super(visitorSymbolTable, ArmrRuleType.SOCKET);
    }

    @Override
    protected ArmrActionTarget lookForActionTarget(ArmrConstant name) {
        ArmrActionTarget target = ArmrActionTarget.fromConstant(name);
        // Every target except CONNECTION, including one that maps to another target, is reported
        // as null.
        if (target == ArmrActionTarget.CONNECTION)
            return target;
        else
            return null;
    }

    @Override
    protected ArmrList validateAttributeConfigMap(ArmrObject targetObjValue, ArmrActionAttribute attributeType) throws InvalidArmrRuleException {
        // A non-constant or null value throws, and the message names the offending attribute.
        if (! (targetObjValue instanceof ArmrConstant))
            throw new InvalidArmrRuleException("action target attribute \"" + attributeType
                    + "\" must be a constant");
        // A valid constant contributes nothing further, so the result is always empty.
        return ArmrList.EMPTY;
    }

    public List<ArmrConstant> allowedKeys() {
        // Returns the shared list itself rather than a copy.
        return SUPPORTED_ACTIONS;
    }
}
