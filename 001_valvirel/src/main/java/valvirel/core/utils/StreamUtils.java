package valvirel.core.utils;

/**
 * Helpers for inspecting stream data.
 */
public final class StreamUtils {

    /**
     * The two magic bytes that start every GZIP member (RFC 1952).
     */
    private static final int GZIP_MAGIC_1 = 0x1f;
    private static final int GZIP_MAGIC_2 = 0x8b;

    private StreamUtils() {
    }

    /**
     * True if the data starts with the GZIP magic bytes 1f 8b; null or shorter data gives false.
     */
    public static boolean isGZIPCompressed(byte[] data) {
        return data != null && data.length >= 2
                && (data[0] & 0xff) == GZIP_MAGIC_1
                && (data[1] & 0xff) == GZIP_MAGIC_2;
    }
}
