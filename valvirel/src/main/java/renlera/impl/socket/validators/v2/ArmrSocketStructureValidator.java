package renlera.impl.socket.validators.v2;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.constants.ArmrSocketConstants;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrActionTarget;
import renlera.api.core.ArmrActionWithAttribute;
import renlera.api.core.ArmrRuleType;
import renlera.api.socket.ArmrSocketOperation;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.validators.v2.ArmrRuleStructureValidator2_0Plus;

import java.util.Map;

/**
 * Validates the declarations of a socket rule and how its operation and action fit together.
 */
public class ArmrSocketStructureValidator extends ArmrRuleStructureValidator2_0Plus {

    /**
     * Ties the shared 2.0+ structure checks to the socket rule type.
     */
    public ArmrSocketStructureValidator(Map<String, ArmrList> visitorSymbolTable) {
        super(visitorSymbolTable, ArmrRuleType.SOCKET);
    }

    /**
     * An action on the {@code connection} (making it secure or upgrading it to TLS) only fits an
     * {@code accept} operation on the server side.
     */
    public void crossValidate(ArmrSocketOperation operation, ArmrAction action) throws InvalidArmrRuleException {
        // Only an action with an attribute whose target is CONNECTION is checked; any other action
        // fits every operation. connect, bind, or accept without a server side all fail.
        if (action instanceof ArmrActionWithAttribute
                && ((ArmrActionWithAttribute) action).getTarget() == ArmrActionTarget.CONNECTION
                && (!ArmrSocketConstants.ACCEPT_KEY.equals(operation.getOperationName())
                    || operation.onServerSocket() == ArmrBoolean.FALSE)) {
            throw new InvalidArmrRuleException("action target \"" + ArmrActionTarget.CONNECTION
                    + "\" is only supported with \"" + ArmrSocketConstants.ACCEPT_KEY + "\" on the "
                    + ArmrSocketConstants.SERVER_KEY + " side");
        }
    }
}
