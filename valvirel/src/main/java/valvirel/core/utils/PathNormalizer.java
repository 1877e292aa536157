package valvirel.core.utils;

import java.io.File;
import java.util.ArrayList;

/**
 * Normalizes file paths lexically, without touching the file system: "." names and duplicate
 * separators are removed and each ".." removes the name before it. The result uses
 * {@link File#separatorChar}; '/' is also read as a separator.
 */
public final class PathNormalizer {

    private static final char SEPARATOR = File.separatorChar;
    private static final String CURRENT_DIR = ".";
    private static final String PARENT_DIR = "..";

    private PathNormalizer() {
    }

    /**
     * Examples (Unix): "/a/./b//c/../d" gives "/a/b/d", "/../etc" gives "/etc", "../a/../b" gives
     * "../b", "a/.." gives "". A trailing separator is kept. On Windows a drive ("C:\") or UNC
     * ("\\") prefix stays as the root.
     *
     * @return the normalized path, or null for a null path.
     */
    public static String normalize(String path) {
        if (path == null) {
            return null;
        }
        final int length = path.length();
        // An empty path comes back unchanged, so the later steps can always read charAt(0).
        if (length == 0) {
            return path;
        }

        // The root is kept as is; a ".." never goes above it.
        String root = "";
        int index = 0;
        if (PathUtils.isWindowsFileSystem && length >= 3 && Character.isLetter(path.charAt(0))
                && path.charAt(1) == ':' && isSeparator(path.charAt(2))) {
            // The drive letter keeps its case, and its separator becomes SEPARATOR, so "C:/x"
            // gives "C:\x". Without a separator after the colon, as in "C:x", the path is treated
            // as relative.
            root = path.substring(0, 2) + SEPARATOR;
            index = 3;
        } else if (isSeparator(path.charAt(0))) {
            root = PathUtils.isWindowsFileSystem && length > 1 && isSeparator(path.charAt(1))
                    ? "" + SEPARATOR + SEPARATOR
                    : String.valueOf(SEPARATOR);
        }
        // Leading separators after the root are skipped, so "//a" on Unix gives "/a".
        while (index < length && isSeparator(path.charAt(index))) {
            index++;
        }

        final ArrayList<String> names = new ArrayList<String>();
        // Running to index == length flushes the last name, which has no separator after it.
        for (int start = index; index <= length; index++) {
            if (index == length || isSeparator(path.charAt(index))) {
                // Empty names from doubled separators are dropped here.
                if (index > start) {
                    addName(names, path.substring(start, index), root.length() > 0);
                }
                start = index + 1;
            }
        }

        final StringBuilder normalized = new StringBuilder(length).append(root);
        for (int i = 0; i < names.size(); i++) {
            if (i > 0) {
                normalized.append(SEPARATOR);
            }
            normalized.append(names.get(i));
        }
        // With no names left, the root stands alone, so "/a/.." gives "/", not "//".
        if (!names.isEmpty() && isSeparator(path.charAt(length - 1))) {
            normalized.append(SEPARATOR);
        }
        return normalized.toString();
    }

    private static void addName(ArrayList<String> names, String name, boolean absolute) {
        if (CURRENT_DIR.equals(name)) {
            return;
        }
        if (PARENT_DIR.equals(name)) {
            final int last = names.size() - 1;
            // A ".." never cancels an earlier "..", so "../../a" keeps both.
            if (last >= 0 && !PARENT_DIR.equals(names.get(last))) {
                names.remove(last);
            } else if (!absolute) {
                // A relative path keeps the ".." that climb above its start.
                names.add(name);
            }
            return;
        }
        names.add(name);
    }

    private static boolean isSeparator(char c) {
        // '/' counts as a separator on every host, but on Unix '\' is an ordinary character.
        return c == SEPARATOR || c == '/';
    }
}
