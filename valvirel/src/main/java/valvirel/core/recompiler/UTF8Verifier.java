/*
 * Checks that bytes from idx up to end follow the lead and continuation structure of the
 * class-file modified UTF-8 encoding. A one-byte character must be nonzero. A two-byte sequence is
 * a 110xxxxx lead with one 10xxxxxx continuation. A three-byte sequence is a 1110xxxx lead with
 * two continuations. Four-byte leads and stray continuation bytes are rejected.
 */
package valvirel.core.recompiler;

public final class UTF8Verifier {

    // CONSTANT_Utf8 byte pattern constants (see JVMS 4.4.7)
    private static final byte CONTINUATION_BYTE = (byte) 0b10000000;
    private static final byte TWO_BYTE_ENCODING = (byte) 0b11000000;
    private static final byte THREE_BYTE_ENCODING = (byte) 0b11100000;
    private static final byte FOUR_BYTE_ENCODING = (byte) 0b11110000;

    static boolean verify(byte[] bytes, int idx, final int end) {

        for (int i = idx ; i < end ; i++) {

            if ((bytes[i] & 0b10000000) == 0b00000000) {

                // A raw zero byte is not allowed; null is encoded as two bytes (see JVMS 4.4.7)
                if (bytes[i] == 0b000000000) {
                    return false;
                }

                idx++;

            } else if ((bytes[i] & ~0b00011111) == TWO_BYTE_ENCODING) {

                // idx tracks the end of the sequence just started and catches truncation; for
                // example, a lead 0xC3 as the last byte makes idx exceed end, so false is returned
                // before bytes[++i] can read past the range.
                if ((idx += 2) > end) {
                    return false;
                }

                if ((bytes[++i] & ~0b00111111) != CONTINUATION_BYTE) {
                    return false;
                }

            } else if ((bytes[i] & ~0b00001111) == THREE_BYTE_ENCODING) {

                if ((idx += 3) > end) {
                   return false;
                }

                if ((bytes[++i] & ~0b00111111) != CONTINUATION_BYTE) {
                    return false;
                }
                if ((bytes[++i] & ~0b00111111) != CONTINUATION_BYTE) {
                    return false;
                }

            } else {

                return false;
            }
        }
        return true;
    }

}
