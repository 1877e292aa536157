/*
 * Computes the MD5 checksum of a file's contents as a lowercase hex string. Missing and
 * zero-length files get the same precomputed hash of empty input, and a read failure returns null.
 */
package obnonex.localfs;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import obnonex.safezone.Logger;

public final class ChecksumUtils {

    private ChecksumUtils() { }

    private static final Logger logger = Logger.getInstance();

    /**
     * Computed once at class load, so those two cases never read the file.
     */
    private static final String EMPTY_FILE_MD5_HASH = md5hash("".getBytes());

    // Calculate the MD5 hash checksum of the contents of a file
    public static String calculateMd5Checksum(File file) {
        try {
            if (!file.exists()) {
                return EMPTY_FILE_MD5_HASH;
            }
            if (file.length() == 0) {
                return EMPTY_FILE_MD5_HASH;
            }

            String hash = md5hash(FileOperations.fileContent(file));
            logger.debug("MD5 checksum of file (" + file.getCanonicalPath() + ") is: " + hash);
            return hash;
        } catch (IOException e) {
            return null;
        }
    }

    private static String md5hash(byte[] data) {
        byte[] digest = md5digest(data);
        BigInteger bigInt = new BigInteger(1, digest);
        // The digest is read as a non-negative number, so leading zero bits are dropped. A digest
        // whose first byte is 0x0a yields a string that starts with 'a' and is shorter than 32
        // characters.
        return bigInt.toString(16);
    }

    // Calculate the MD5 checksum of byte data and return digest.
    private static byte[] md5digest(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            logger.debug("MD5 algorithm could not be found and MD5 calculation failed");
            return new byte[]{};
        }
    }
}
