/*
 * Encodes byte arrays as standard Base64 text through a single shared JDK encoder.
 */
package valvirel.core.jaf.util;

import drlvm.unsafe.Inaccessible;

import java.util.Base64;

@Inaccessible
final class Base64Helper
{
    private static final Base64.Encoder BASE64_ENCODER = Base64.getEncoder();
    static String encode(final byte[] data)
    {
        return BASE64_ENCODER.encodeToString(data);
    }
}
