/*
 * Removes repeated and trailing '/' separators while keeping per-character taint. The public
 * normalize finds the first doubled or trailing slash and passes the index of the slash that
 * starts it. The private normalize copies the text before that index unchanged, then copies the
 * rest with repeated slashes skipped, using taint-aware builder appends.
 */
package valvirel.core.java.io;

import valvirel.core.trampolines.FastStringBuilderTrampoline;

public class UnixFileSystemWithTaintPropagation {
    private UnixFileSystemWithTaintPropagation(){}


    public static String normalize(String pathname) {
        int len = pathname.length();
        char prevChar = 0;
        for (int i = 0; i < len; i++) {
            char c = pathname.charAt(i);
            if ((prevChar == '/') && (c == '/')) return normalize(pathname, len, i - 1);
            prevChar = c;
        }
        if (prevChar == '/') return normalize(pathname, len, len - 1);
        return pathname;
    }


    private static String normalize(String pathname, int len, int off) {
        if (len == 0) return pathname;
        // Trailing slashes are cut before copying, and a path made only of slashes becomes "/".
        // Example: "a//b/" gives off 1 and n 4; the code copies "a", then "/b", and returns "a/b".
        int n = len;
        while ((n > 0) && (pathname.charAt(n - 1) == '/')) n--;
        if (n == 0) return "/";
        StringBuilder sb = new StringBuilder(pathname.length());
        if (off > 0) FastStringBuilderTrampoline.append_String(sb, pathname, 0, off);
        char prevChar = 0;
        for (int i = off; i < n; i++) {
            char c = pathname.charAt(i);
            if ((prevChar == '/') && (c == '/')) continue;
            FastStringBuilderTrampoline.append_String(sb, pathname, i, i+1);
            prevChar = c;
        }
        return FastStringBuilderTrampoline.toString(sb);
    }
}
