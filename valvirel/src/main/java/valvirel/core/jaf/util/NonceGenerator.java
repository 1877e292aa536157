package valvirel.core.jaf.util;

import drlvm.unsafe.Inaccessible;

import java.security.SecureRandom;

/**
 * Generates random tokens (CSRF synchronizer tokens) and Base64 text.
 */
@Inaccessible
public final class NonceGenerator
{
    /**
     * 256 random bits per nonce.
     */
    private static final int NONCE_LENGTH_IN_BYTES = 32;

    private static final SecureRandom RANDOM = new SecureRandom();

    private NonceGenerator()
    {
    }

    /**
     * Returns a new random nonce in URL-safe Base64 ('-' and '_' for '+' and '/', no padding), so
     * that it can go into a URL or a form field unencoded.
     */
    public static String generateUrlSafeNonce()
    {
        // Example: 32 bytes encode to 44 Base64 chars ending in one '=', so the returned nonce is
        // 43 chars long.
        final byte[] bytes = new byte[NONCE_LENGTH_IN_BYTES];
        RANDOM.nextBytes(bytes);
        final String nonce = encodeToString(bytes).replace('+', '-').replace('/', '_');
        // Padding only ever trails the encoded text, so cutting at the first '=' drops all of it.
        final int padding = nonce.indexOf('=');
        return padding < 0 ? nonce : nonce.substring(0, padding);
    }

    /**
     * Standard Base64 of the bytes.
     */
    public static String encodeToString(final byte[] data)
    {
        return Base64Helper.encode(data);
    }
}
