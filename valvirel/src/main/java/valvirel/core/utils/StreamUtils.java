package valvirel.core.utils;

import java.util.zip.GZIPInputStream;

/**
 * Helpers for inspecting stream data.
 */
public final class StreamUtils {

    private StreamUtils() {
    }

    /**
     * True if the data starts with the GZIP magic bytes 1f 8b; null or shorter data gives false.
     */
    public static boolean isGZIPCompressed(byte[] data) {
        // GZIP_MAGIC is the little-endian value 0x8b1f, so data[0] is the low byte.
        return data != null && data.length >= 2
                && ((data[0] & 0xff) | (data[1] & 0xff) << 8) == GZIPInputStream.GZIP_MAGIC;
    }
}
