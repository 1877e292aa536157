/*
 * Builds the ALLOW rules that ArmrSocketRuleStorage stores for its own connections, as ArmrSocket
 * values whose operation targets one IPv4 address and a single port. The operation and the address
 * are anonymous classes that capture the type, the formatted IP and the port. The rule returns
 * that operation together with an internal app, an ALLOW action and empty metadata.
 */
package valvirel.core.armr.socket;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrCode;
import renlera.api.core.ArmrMetadata;
import renlera.api.core.ArmrRuleType;
import renlera.api.core.ArmrSeverity;
import renlera.api.socket.ArmrAddress;
import renlera.api.socket.ArmrSocket;
import renlera.api.socket.ArmrSocketOperation;
import renlera.api.socket.ArmrSocketType;
import renlera.impl.core.ArmrActionImpl;

import static renlera.java.ArmrPrimitives.newArmrInteger;
import static renlera.java.ArmrPrimitives.newArmrString;
import static valvirel.core.armr.ArmrSupport.EMPTY_METADATA;
import static valvirel.core.armr.ArmrSupport.makeInternalArmrApp;
import static valvirel.core.utils.NetworkUtils.hostPortToString;
import static valvirel.core.utils.NetworkUtils.ip4AddressToString;

class InternalArmrSocketRulesFactory {
    /**
     * The names join the type name and the host-port text with no separator: "internal ALLOW rule
     * for SOCKET_CONNECT" is followed directly by the hostPortToString output.
     */
    static ArmrSocket createInternalRule(final SocketRuleType socketRuleType, final byte[] ip, final int port) {
        final String ipStr = ip4AddressToString(ip);
        final String sourceStr = hostPortToString(ipStr, port);
        final String appName = "internal ALLOW mod for " + socketRuleType + sourceStr;
        final String ruleName = "internal ALLOW rule for " + socketRuleType + sourceStr;
        final ArmrSocketOperation operation = new ArmrSocketOperation() {
            // Client side only: if such a rule were passed to addRule, a bind would link as
            // SOCKET_BIND and never as SOCKET_SERVERBIND.
            @Override
            public ArmrBoolean onServerSocket() {
                return ArmrBoolean.FALSE;
            }

            @Override
            public ArmrBoolean onClientSocket() {
                return ArmrBoolean.TRUE;
            }

            // Every socket side gets the same IP.
            @Override
            public ArmrString getTargetIpAddress(ArmrSocketType armrSocketType) {
                return newArmrString(ipStr);
            }

            @Override
            public ArmrAddress getTargetAddress(ArmrSocketType armrSocketType) {
                // IP only: hasHostname is FALSE and getHostname returns null, so readers must test
                // hasHostname before reading the name, as addRule does.
                return new ArmrAddress() {
                    @Override
                    public ArmrString getHostname() {
                        return null;
                    }

                    @Override
                    public ArmrString getIpAddress() {
                        return newArmrString(ipStr);
                    }

                    @Override
                    public ArmrBoolean hasHostname() {
                        return ArmrBoolean.FALSE;
                    }

                    @Override
                    public ArmrBoolean hasIpAddress() {
                        return ArmrBoolean.TRUE;
                    }
                };
            }

            // From and to are both the given port, a range of one, and NetworkPortToArmrSocketMap
            // treats port 0 as a wildcard.
            @Override
            public ArmrInteger getTargetToPort(ArmrSocketType armrSocketType) {
                return newArmrInteger(port);
            }

            @Override
            public ArmrInteger getTargetFromPort(ArmrSocketType armrSocketType) {
                return newArmrInteger(port);
            }

            // Returns the type's own key, so addRule maps the rule back to a matching type.
            @Override
            public ArmrConstant getOperationName() {
                return socketRuleType.getOperationName();
            }
        };

        return new ArmrSocket() {
            @Override
            public ArmrList getTargetOSList() {
                return null;
            }

            @Override
            public ArmrRuleType getRuleType() {
                return ArmrRuleType.SOCKET;
            }

            @Override
            public ArmrString getRuleName() {
                return newArmrString(ruleName);
            }

            @Override
            public ArmrCode getCode() {
                return null;
            }

            // A new app is made on each call, and likewise a new action below.
            @Override
            public ArmrApp getApp() {
                return makeInternalArmrApp(appName);
            }

            // The action is ALLOW with an empty string, UNKNOWN severity and FALSE.
            @Override
            public ArmrAction getAction() {
                return new ArmrActionImpl(ArmrActionType.ALLOW, newArmrString(""), ArmrSeverity.UNKNOWN, ArmrBoolean.FALSE, null);
            }

            @Override
            public ArmrSocketOperation getSocketOperation() {
                return operation;
            }

            @Override
            public ArmrMetadata getMetadata() {
                return EMPTY_METADATA;
            }
        };
    }
}
