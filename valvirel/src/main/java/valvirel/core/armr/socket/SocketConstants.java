package valvirel.core.armr.socket;

/**
 * Constants of the socket rules.
 */
public final class SocketConstants {

    /**
     * The IPv4 wildcard address 0.0.0.0: the key of the rules that apply to any address, and the
     * address reported for a socket bound to no particular address.
     */
    public static final byte[] ANY_IP4 = {0, 0, 0, 0};

    /**
     * The private constructor keeps the class from being instantiated.
     */
    private SocketConstants() {
    }
}
