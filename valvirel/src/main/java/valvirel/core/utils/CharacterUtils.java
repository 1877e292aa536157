/*
 * Boxes chars and tests code points for control characters: everything up to 31, and 127.
 */
package valvirel.core.utils;

public final class CharacterUtils {
    public static Character valueOf(char c) {
        return Character.valueOf(c);
    }

    public static boolean isCntrl(int codePoint) {
        return codePoint <= 31 || codePoint == 127;
    }
}
