/*
 * Lists the four socket operations that rules are stored under, each pairing the socket side whose
 * addresses it reads with its operation key. Each value supplies the CEF extensions written for a
 * matching event and says whether host name rules apply. BIND and SERVERBIND share the bind key
 * and differ only by side.
 */
package valvirel.core.armr.socket;

import renlera.api.ArmrConstant;
import renlera.api.constants.ArmrSocketConstants;
import renlera.api.socket.ArmrSocketType;

import valvirel.core.logging.CefEvent;

public enum SocketRuleType {
    /**
     * For accept, the port is written as localPort and the IP as the remote address.
     */
    SOCKET_ACCEPT (ArmrSocketType.SERVER, ArmrSocketConstants.ACCEPT_KEY) {
        @Override
        void writeSpecializedExtensions(CefEvent event, String ip, int port) {
            event.addExtension("remoteIpAddress", ip);
            event.addExtension("localPort", Integer.toString(port));
        }

        @Override
        boolean isFqdnConfigurationSupported() {
            return true;
        }
    },
    /**
     * Client-side bind; host name rules are not supported, so ArmrSocketRuleStorage keeps no host
     * name table for it.
     */
    SOCKET_BIND (ArmrSocketType.CLIENT, ArmrSocketConstants.BIND_KEY) {
        @Override
        void writeSpecializedExtensions(CefEvent event, String ip, int port) {
            event.addExtension("localIpAddress", ip);
            event.addExtension("localPort", Integer.toString(port));
        }

        @Override
        boolean isFqdnConfigurationSupported() {
            return false;
        }
    },
    SOCKET_CONNECT (ArmrSocketType.CLIENT, ArmrSocketConstants.CONNECT_KEY) {
        @Override
        void writeSpecializedExtensions(CefEvent event, String ip, int port) {
            event.addExtension("remoteIpAddress", ip);
            event.addExtension("remotePort", Integer.toString(port));
        }

        @Override
        boolean isFqdnConfigurationSupported() {
            return true;
        }
    },
    SOCKET_SERVERBIND (ArmrSocketType.SERVER, ArmrSocketConstants.BIND_KEY) {
        @Override
        void writeSpecializedExtensions(CefEvent event, String ip, int port) {
            event.addExtension("localIpAddress", ip);
            event.addExtension("localPort", Integer.toString(port));
        }

        @Override
        boolean isFqdnConfigurationSupported() {
            return false;
        }
    };

    private final ArmrSocketType armrSocketType;
    private final ArmrConstant operationName;

    SocketRuleType(ArmrSocketType armrSocketType, ArmrConstant operationName) {
        this.armrSocketType = armrSocketType;
        this.operationName = operationName;
    }

    /**
     * ip and port are the values ArmrSocketRuleStorage.logEvent passes; each type labels them
     * local or remote.
     */
    abstract void writeSpecializedExtensions(CefEvent event, String ip, int port);

    /**
     * Must return true only for the types fqdnRules handles, currently ACCEPT and CONNECT, or
     * fqdnRules throws.
     */
    abstract boolean isFqdnConfigurationSupported();

    ArmrSocketType getArmrSocketType() {
        return armrSocketType;
    }

    ArmrConstant getOperationName() {
        return operationName;
    }
}
