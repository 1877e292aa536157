/*
 * Holds a socket operation's name and up to two targets, one per socket side, each an address with
 * a port range. The getters take a socket type and read the matching target through target().
 * Equality and hashing cover the name and both targets, and a null side equals only another null
 * side.
 */
package renlera.impl.socket;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrInteger;
import renlera.api.ArmrString;
import renlera.api.socket.ArmrAddress;
import renlera.api.socket.ArmrSocketOperation;
import renlera.api.socket.ArmrSocketType;

import valvirel.core.utils.ObjectsUtils;

/**
 * A socket operation with a target for the server side, the client side, or both.
 */
public final class ArmrSocketOperationImpl implements ArmrSocketOperation {

    /**
     * The address and port range an operation targets on one side of a socket.
     */
    public static final class Target {
        private final ArmrAddress address;
        /**
         * fromPort and toPort are equal for a single port. The validator sets both to 0 to mean
         * every port.
         */
        private final ArmrInteger fromPort;
        private final ArmrInteger toPort;

        public Target(ArmrAddress address, ArmrInteger fromPort, ArmrInteger toPort) {
            this.address = address;
            this.fromPort = fromPort;
            this.toPort = toPort;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Target)) {
                return false;
            }
            Target that = (Target) obj;
            // Fields are compared directly, so all three must be non-null. Targets built by
            // ArmrSocketOperationValidator always set them.
            return address.equals(that.address) && fromPort.equals(that.fromPort) && toPort.equals(that.toPort);
        }

        @Override
        public int hashCode() {
            return ObjectsUtils.hash(address, fromPort, toPort);
        }
    }

    private final ArmrConstant operationName;
    /**
     * Null for the side the operation does not target.
     */
    private final Target server;
    private final Target client;

    public ArmrSocketOperationImpl(ArmrConstant operationName, Target server, Target client) {
        this.operationName = operationName;
        this.server = server;
        this.client = client;
    }

    private Target target(ArmrSocketType socketType) {
        // Any type other than SERVER selects the client target.
        return socketType == ArmrSocketType.SERVER ? server : client;
    }

    @Override
    public ArmrBoolean onServerSocket() {
        // A side is present exactly when its target is non-null. Check this before using the
        // getters: target() returns null for an absent side, and reading its fields would then
        // throw.
        return ArmrBoolean.valueOf(server != null);
    }

    @Override
    public ArmrBoolean onClientSocket() {
        return ArmrBoolean.valueOf(client != null);
    }

    @Override
    public ArmrString getTargetIpAddress(ArmrSocketType socketType) {
        // Returns null when the side's address was taken as a hostname. getTargetAddress returns
        // both forms.
        return target(socketType).address.getIpAddress();
    }

    @Override
    public ArmrAddress getTargetAddress(ArmrSocketType socketType) {
        return target(socketType).address;
    }

    @Override
    public ArmrInteger getTargetToPort(ArmrSocketType socketType) {
        return target(socketType).toPort;
    }

    @Override
    public ArmrInteger getTargetFromPort(ArmrSocketType socketType) {
        return target(socketType).fromPort;
    }

    @Override
    public ArmrConstant getOperationName() {
        return operationName;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ArmrSocketOperationImpl)) {
            return false;
        }
        ArmrSocketOperationImpl that = (ArmrSocketOperationImpl) obj;
        // ObjectsUtils.equals lets two operations that both lack a side compare equal on that
        // side.
        return operationName.equals(that.operationName) && ObjectsUtils.equals(server, that.server)
                && ObjectsUtils.equals(client, that.client);
    }

    @Override
    public int hashCode() {
        return ObjectsUtils.hash(operationName, server, client);
    }
}
