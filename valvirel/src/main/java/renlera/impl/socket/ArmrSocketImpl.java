/*
 * Represents a socket rule as the common actionable-rule data, which is passed up with the SOCKET
 * type, plus the one socket operation the rule acts on.
 */
package renlera.impl.socket;

import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrMetadata;
import renlera.api.core.ArmrRuleType;
import renlera.api.socket.ArmrSocket;
import renlera.api.socket.ArmrSocketOperation;
import renlera.impl.core.ArmrActionableRuleImpl;

/**
 * A {@code socket} rule: one {@code accept}, {@code bind} or {@code connect} operation.
 */
public final class ArmrSocketImpl extends ArmrActionableRuleImpl implements ArmrSocket {

    private final ArmrSocketOperation socketOperation;

    public ArmrSocketImpl(ArmrString appName, ArmrString ruleName, ArmrSocketOperation socketOperation, ArmrAction action, ArmrList targetOSList, ArmrMetadata metadata) {
        super(ArmrRuleType.SOCKET, appName, ruleName, action, targetOSList, metadata);
        this.socketOperation = socketOperation;
    }

    @Override
    public ArmrSocketOperation getSocketOperation() {
        return socketOperation;
    }

    @Override
    protected Object[] ownValues() {
        // The socket operation is the only value this rule type adds to those the superclass
        // holds.
        return new Object[]{socketOperation};
    }
}
