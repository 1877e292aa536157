package obnonex.connectivity.aws.util;

import java.util.HexFormat;

/**
 * Byte array helpers for request signing.
 */
public final class BinaryUtils {

    /**
     * This class only has static helpers, so it has no instances.
     */
    private BinaryUtils() {
    }

    /**
     * @return the bytes as lower-case hexadecimal text, two digits per byte
     */
    public static String toHex(final byte[] data) {
        // An empty array gives an empty string.
        return HexFormat.of().formatHex(data);
    }
}
