package renlera.impl.checksum;

import java.io.PrintWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Checksums of class files, for the {@code checksums} of patch rules. A checksum is the SHA-256
 * digest of the class bytes in lower-case hex; a rule may give any prefix of it.
 */
public final class ChecksumUtils {

    private ChecksumUtils() {
    }

    public static String generateChecksumForClassBytes(byte[] classBytes) throws NoSuchAlgorithmException {
        // HexFormat.of() gives lower-case digits, so the result is 64 characters. Every Java
        // platform must provide SHA-256, so the checked exception does not occur in practice.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(classBytes));
    }

    /**
     * Also writes the checksum and the size of the class to the given writer.
     */
    public static String generateChecksumForClassBytes(byte[] classBytes, PrintWriter debugOut)
            throws NoSuchAlgorithmException {
        String checksum = generateChecksumForClassBytes(classBytes);
        debugOut.println("checksum " + checksum + " of " + classBytes.length + " class bytes");
        // Flushed so that the line is written before the caller goes on.
        debugOut.flush();
        return checksum;
    }
}
