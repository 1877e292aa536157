/*
 * Reads as many bytes as the stream reports available at the start, trims the array if the stream
 * ends early, and closes any non-null stream.
 */
package valvirel.core.utils;

import java.io.IOException;
import java.io.InputStream;

public final class InputStreamUtils {
  public static byte[] getBytes(InputStream is) throws IOException {
    if(is == null) return null;

    try {
      byte[] buf = new byte[is.available()];
      int i = 0;

      while(i < buf.length) {
        int n = is.read(buf, i, buf.length - i);
        if(n < 0) return ArraysUtils.copyOf(buf, i);
        i += n;
      }

      return buf;
    } finally {
      is.close();
    }
  }
}
