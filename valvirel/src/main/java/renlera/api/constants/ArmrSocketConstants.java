/*
 * Holds the keywords of socket rules as ArmrConstants plus one address string; ArmrRuleType
 * matches SOCKET_KEY to name the SOCKET type.
 */
package renlera.api.constants;

import renlera.api.ArmrConstant;
import renlera.api.ArmrString;
import renlera.java.ArmrPrimitives;

/**
 * Words of socket rules.
 */
public final class ArmrSocketConstants {
    /**
     * ACCEPT_KEY, BIND_KEY and CONNECT_KEY are the operation names
     * ArmrSocketOperation.getOperationName returns.
     */
    public static final ArmrConstant ACCEPT_KEY = ArmrPrimitives.newArmrConstant("accept");
    public static final ArmrConstant ADDRESS_KEY = ArmrPrimitives.newArmrConstant("address");
    public static final ArmrConstant BIND_KEY = ArmrPrimitives.newArmrConstant("bind");
    /**
     * CLIENT_KEY and SERVER_KEY pick the side, as in connect(client: {address: ..., port: ...}).
     */
    public static final ArmrConstant CLIENT_KEY = ArmrPrimitives.newArmrConstant("client");
    public static final ArmrConstant CONNECT_KEY = ArmrPrimitives.newArmrConstant("connect");
    public static final ArmrConstant PORT_KEY = ArmrPrimitives.newArmrConstant("port");
    public static final ArmrConstant SERVER_KEY = ArmrPrimitives.newArmrConstant("server");
    public static final ArmrConstant SOCKET_KEY = ArmrPrimitives.newArmrConstant("socket");
    /**
     * The IPv4 address that stands for every address.
     */
    public static final ArmrString IPV4_WILDCARD = ArmrPrimitives.newArmrString("0.0.0.0");

    private ArmrSocketConstants() {
    }
}
