package renlera.api.socket;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrInteger;
import renlera.api.ArmrString;

/**
 * The operation declaration of a socket rule, e.g.
 * {@code connect(client: {address: "10.0.0.1", port: 25})}.
 */
public interface ArmrSocketOperation {
    /**
     * The target accessors take the side to read, because one operation can name a server target
     * and a client target.
     */
    ArmrBoolean onServerSocket();

    ArmrBoolean onClientSocket();

    /**
     * Returns the IP address of the target, or null when the target is a hostname.
     */
    ArmrString getTargetIpAddress(ArmrSocketType socketType);

    /**
     * The target of the given side as declared, whether IP address or hostname.
     */
    ArmrAddress getTargetAddress(ArmrSocketType socketType);

    ArmrInteger getTargetToPort(ArmrSocketType socketType);

    ArmrInteger getTargetFromPort(ArmrSocketType socketType);

    /**
     * Returns {@code accept}, {@code bind} or {@code connect}.
     */
    ArmrConstant getOperationName();
}
