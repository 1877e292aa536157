/*
 * Static file helpers: comparing a file's MD5 digest with an expected hex string, passing a path
 * through the native expandHome0 with the unchanged path as fallback when no native code is
 * linked, and resolving a possibly relative path against a folder into a normalized absolute path.
 */
package valvirel.core.utils;

import drlvm.unsafe.Inaccessible;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

@Inaccessible
public final class FileUtils {
  /**
   * Streams the file through a 1024-byte buffer into the digest; the stream is closed in finally,
   * and a failing close is ignored so it cannot replace the result or an earlier exception.
   */
  private static byte[] getChecksum(File fileName) throws FileNotFoundException, IOException, NoSuchAlgorithmException {
    InputStream fis = null;

    try {
      fis = new FileInputStream(fileName);

      byte[] buffer  = new byte[1024];
      MessageDigest complete = MessageDigest.getInstance("MD5");
      int numRead;

      do {
        numRead = fis.read(buffer);

        // read may return 0 without reaching the end, so only positive counts are added, and the
        // loop stops at -1.
        if(numRead > 0) complete.update(buffer, 0, numRead);
      } while(numRead != -1) ;

      return complete.digest();
    } finally {
      if(fis != null) {
        try {
          fis.close();
        } catch(IOException ignore) { }
      }
    }
  }

  public static boolean isChecksumMatch(String expected, File file) {
    byte[] checksum;

    try {
      checksum = getChecksum(file);
    } catch(Exception e) {
      return false;
    }

    StringBuilder sb = new StringBuilder();
    // Each byte becomes two uppercase hex digits, so the bytes 0x0A and 0xFF give "0AFF";
    // equalsIgnoreCase then also accepts a lowercase expected value.
    for(byte b : checksum) sb.append(String.format("%02X", b));

    String actual = sb.toString();
    return expected.equalsIgnoreCase(actual);
  }

  private static native String expandHome0(String path);

  public static String expandHome(String path) {
    try {
      return expandHome0(path);
    } catch(UnsatisfiedLinkError e) {
      // ignore
    }

    return path;
  }

  public static String resolveAbsolutePath(String relativeOrAbsolutePath, String folder) {
    File file = new File(relativeOrAbsolutePath);
    if(!file.isAbsolute()) file = new File(folder, relativeOrAbsolutePath);

    String absolutePath = file.getAbsolutePath();
    String normalized = PathNormalizer.normalize(absolutePath);

    // Falls back to the unnormalized absolute path when the normalizer returns a blank result.
    return StringUtils.isBlank(normalized) ? absolutePath : normalized;
  }

}
