package obnonex.connectivity.aws.util;

/**
 * Byte array helpers for request signing.
 */
public final class BinaryUtils {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private BinaryUtils() {
    }

    /**
     * @return the bytes as lower-case hexadecimal text, two digits per byte
     */
    public static String toHex(final byte[] data) {
        final StringBuilder hex = new StringBuilder(data.length * 2);
        for (final byte b : data) {
            hex.append(HEX_DIGITS[(b >> 4) & 0xf]).append(HEX_DIGITS[b & 0xf]);
        }
        return hex.toString();
    }
}
