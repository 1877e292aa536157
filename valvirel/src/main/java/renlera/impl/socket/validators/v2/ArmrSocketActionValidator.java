/*
 * Validates the action part of socket rules by supplying socket-specific answers to hooks of a
 * shared attribute validator. Only the connection target is accepted, a target attribute's value
 * must be a constant and adds no entries, and allow, detect and protect are the permitted action
 * keys.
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
import renlera.impl.core.validators.v2.ArmrActionWithAttributeValidator;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ArmrSocketActionValidator extends ArmrActionWithAttributeValidator {

    /**
     * Arrays.asList gives a fixed-size list, and this one static list is shared by every instance
     * and returned as is by allowedKeys.
     */
    private static final List<ArmrConstant> SUPPORTED_ACTIONS =
            Arrays.asList(
                    ArmrGeneralConstants.ALLOW_KEY,
                    ArmrGeneralConstants.DETECT_KEY,
                    ArmrGeneralConstants.PROTECT_KEY);


    public ArmrSocketActionValidator(Map<String, ArmrList> visitorSymbolTable) {
        // Passes the symbol table on unchanged and tags the validator with the socket rule type.
        super(visitorSymbolTable, ArmrRuleType.SOCKET);
    }

    @Override
    protected ArmrActionTarget lookForActionTarget(ArmrConstant name) {
        ArmrActionTarget target = ArmrActionTarget.fromConstant(name);
        // Any other target yields null, so only CONNECTION counts as a socket target.
        if (target == ArmrActionTarget.CONNECTION)
            return target;
        else
            return null;
    }

    @Override
    protected ArmrList validateAttributeConfigMap(ArmrObject targetObjValue, ArmrActionAttribute attributeType) throws InvalidArmrRuleException {
        // A null value also fails instanceof, so a missing attribute value is rejected with the
        // same message.
        if (! (targetObjValue instanceof ArmrConstant))
            throw new InvalidArmrRuleException("action target attribute \"" + attributeType
                    + "\" must be a constant");
        // A constant carries no config map, so an empty list is returned.
        return ArmrList.EMPTY;
    }

    public List<ArmrConstant> allowedKeys() {
        return SUPPORTED_ACTIONS;
    }
}
