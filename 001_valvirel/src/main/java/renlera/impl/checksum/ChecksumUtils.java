package renlera.impl.checksum;

import java.io.PrintWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Checksums of class files, for the {@code checksums} of patch rules. A checksum is the SHA-256
 * digest of the class bytes in lower-case hex; a rule may give any prefix of it.
 */
public final class ChecksumUtils {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private ChecksumUtils() {
    }

    public static String generateChecksumForClassBytes(byte[] classBytes) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(classBytes);
        char[] hex = new char[digest.length * 2];
        for (int i = 0; i < digest.length; i++) {
            hex[2 * i] = HEX_DIGITS[(digest[i] >> 4) & 0xf];
            hex[2 * i + 1] = HEX_DIGITS[digest[i] & 0xf];
        }
        return new String(hex);
    }

    /**
     * Also writes the checksum and the size of the class to the given writer.
     */
    public static String generateChecksumForClassBytes(byte[] classBytes, PrintWriter debugOut)
            throws NoSuchAlgorithmException {
        String checksum = generateChecksumForClassBytes(classBytes);
        debugOut.println("checksum " + checksum + " of " + classBytes.length + " class bytes");
        debugOut.flush();
        return checksum;
    }
}
