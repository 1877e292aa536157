package valvirel.core.tainting;

import java.util.Arrays;

/**
 * Miscellaneous functions that are helpful when handling taint data.
 **/
public class TaintingUtils {

  /**
   * Builds a marker line with a '^' at each tainted character position of
   * the string and a space everywhere else. This is helpful for debugging.
   *
   * @param string The string whose taint data is marked. If the string
   *               parameter is NULL, the result is an empty String.
   * @return A string of the same length as the input string.
   */
  public static String createTaintedStringMarkers(String string) {
    // A null input gives a zero-length array, so the result is the empty string.
    char[] taintMarkers = new char[string == null ? 0 : string.length()];
    Arrays.fill(taintMarkers, ' ');

    if (TaintBackend.isTainted(string)) {
      TaintData[] taintData = TaintBackend.getTaintData(string);
      for (int i = 0; i < taintData.length; ++i) {
        // The loop assumes getTaintData returns one entry per character; a null entry means that
        // position is untainted.
        if (taintData[i] != null)
          taintMarkers[i] = '^';
      }
    }

    return new String(taintMarkers);
  }
}
