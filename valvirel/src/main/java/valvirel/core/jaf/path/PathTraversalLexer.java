/*
 * Finds the position of a tainted character that takes part in an absolute-path prefix or in a
 * "..<sep>" or "<sep>.." sequence, returning that index or -1. Each instance is bound to one
 * separator: "/" selects the Unix absolute-path check, and any other separator selects the Windows
 * prefix checks. Callers pass a taint array aligned with the path's characters, with null for
 * untainted positions, plus the taint sources that count. isAttack turns the returned index into a
 * boolean. The spaced-path exemption compares against File.separatorChar, not the lexer's own
 * separator.
 */
package valvirel.core.jaf.path;

import drlvm.unsafe.Inaccessible;

import java.io.File;
import java.util.EnumSet;

import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintSource;

@Inaccessible
class PathTraversalLexer {

    /**
     * -1 is also String.indexOf's not-found value, and the relative-pattern loop relies on that by
     * comparing indexOf results with this constant.
     */
    private static final int NO_ATTACK = -1;

    private static final int NOT_ABSOLUTE = -1;

    private static final String WIN_NETWORK_ABSOLUTE_PATH = "\\\\";
    private static final String WIN_BACKSLASH_ABSOLUTE_PATH = "\\";
    private static final String WIN_DRIVE_ABSOLUTE_PATH = ":\\";

    // Length of a drive prefix such as c:\.
    private static final int WIN_DRIVE_ABSOLUTE_LENGTH = 3;

    // E.g. slash in "/" or "/WEB-INF/".
    private static final int LEADING_UNIX_SLASH_LENGHT = 1;

    private final String dotDotSlash;
    private final String slashDotDot;

    private final boolean isUnixStylePath;

    // Ctor

    PathTraversalLexer(String fileSeparator) {
        // Only the literal "/" selects the Unix absolute-path check.
        this.isUnixStylePath = fileSeparator.equals("/");

        // For a separator "\" these become "..\" and "\..".
        this.dotDotSlash = ".." + fileSeparator;
        this.slashDotDot = fileSeparator + "..";
    }

    // Lexer

    // Returns the index of the first inspected tainted char of an absolute path prefix,
    // or NO_ATTACK if there is none.
    int lexForAbsolutePath(
            String filePath, TaintData[] taintData, EnumSet<TaintSource> taintSourcesToInspect) {
        if (isUnixStylePath) {
            return lexForUnixStyleAbsolutePath(filePath, taintData, taintSourcesToInspect);
        } else {
            return lexForWinStyleAbsolutePath(filePath, taintData, taintSourcesToInspect);
        }
    }

    private int lexForUnixStyleAbsolutePath(
            String filePath, TaintData[] taintData, EnumSet<TaintSource> taintSourcesToInspect) {
        // charAt(0) requires a non-empty path; the backend returns before reaching here for empty
        // paths.
        if (filePath.charAt(0) != PathTraversalBackend.FORWARD_SLASH_FILE_SEPARATOR.charAt(0)) return NO_ATTACK;
        // A Unix absolute path counts only when its leading slash itself is tainted by an
        // inspected source.
        if (taintData[0] == null) return NO_ATTACK;

        return taintSourcesToInspect.contains(taintData[0].source) ? 0 : NO_ATTACK;
    }

    private int lexForWinStyleAbsolutePath(
            String filePath, TaintData[] taintData, EnumSet<TaintSource> taintSourcesToInspect) {
        // For "c:\dir" the start is 0 and the length is 3, so indices 0 to 2 are inspected;
        // prefixLength serves as the loop's end index, not as a count from prefixStart.
        int prefixStart = getWinAbsolutePathPrefixStart(filePath);
        int prefixLength = getWinAbsolutePathPrefixLength(filePath, prefixStart);

        if (prefixLength == NOT_ABSOLUTE) return NO_ATTACK;

        for (int i = prefixStart; i < prefixLength; i++) {
            if (taintData[i] != null && taintSourcesToInspect.contains(taintData[i].source)) return i;
        }

        return NO_ATTACK;
    }

    private int getWinAbsolutePathPrefixStart(String filePath) {
        // Matches "/c:..." by checking only that ':' sits at index 2; the character at index 1 is
        // not tested here.
        if (filePath.charAt(0) == PathTraversalBackend.FORWARD_SLASH_FILE_SEPARATOR.charAt(0) &&
                filePath.length() >= WIN_DRIVE_ABSOLUTE_LENGTH &&
                filePath.charAt(2) == WIN_DRIVE_ABSOLUTE_PATH.charAt(0)) {
            // Exclude slash "/c:\".
            return LEADING_UNIX_SLASH_LENGHT;
        }

        return 0;
    }

    private int getWinAbsolutePathPrefixLength(String filePath, int prefixStart) {
        // A leading "/" before a drive letter always yields 3, so with start 1 the loop inspects
        // indices 1 and 2.
        if (prefixStart == LEADING_UNIX_SLASH_LENGHT) {
            return WIN_DRIVE_ABSOLUTE_LENGTH;
        }

        // The replacement text passes through replaceAll's escaping, so each "/" becomes one
        // backslash: "c:/dir" becomes "c:\dir" and is then matched as a drive prefix of length 3.
        String normalizedFilePath = normalizeFileSeparatorsForWindowsFS(filePath);
        // The two-backslash network prefix has to be tested before the single-backslash one, which
        // would also match it.
        if (normalizedFilePath.startsWith(WIN_NETWORK_ABSOLUTE_PATH)) {
            return WIN_NETWORK_ABSOLUTE_PATH.length();
        }
        if (normalizedFilePath.startsWith(WIN_BACKSLASH_ABSOLUTE_PATH)) {
            return WIN_BACKSLASH_ABSOLUTE_PATH.length();
        }
        // A drive prefix needs a letter at index 0 followed by ":\" at index 1.
        if (Character.isLetter(normalizedFilePath.charAt(0)) &&
                normalizedFilePath.startsWith(WIN_DRIVE_ABSOLUTE_PATH, 1)) {
            return WIN_DRIVE_ABSOLUTE_LENGTH;
        }

        return NOT_ABSOLUTE;
    }

    // Returns the index of the first inspected tainted char of a relative path pattern,
    // or NO_ATTACK if there is none.
    public int lexForRelativePath(
            String filePath, TaintData[] taintData, EnumSet<TaintSource> taintSourcesToInspect) {
        // A "..<sep>" hit is returned even when a "<sep>.." hit appears earlier in the path.
        int ddSIndex = lexForDotDotSlash(filePath, taintData, taintSourcesToInspect);
        if (ddSIndex != NO_ATTACK) return ddSIndex;

        return lexForSlashDotDot(filePath, taintData, taintSourcesToInspect);
    }

    // Helpers


    private int lexForDotDotSlash(
            String filePath, TaintData[] taintData, EnumSet<TaintSource> taintSourcesToInspect) {
        return lexForRelativePathPattern(dotDotSlash, filePath, taintData, taintSourcesToInspect);
    }

    private int lexForSlashDotDot(
            String filePath, TaintData[] taintData, EnumSet<TaintSource> taintSourcesToInspect) {
        return lexForRelativePathPattern(slashDotDot, filePath, taintData, taintSourcesToInspect);
    }

    private int lexForRelativePathPattern(
            String pattern, String filePath, TaintData[] taintData, EnumSet<TaintSource> taintSourcesToInspect) {
        int filePathLength = filePath.length();
        int patternLength = pattern.length();
        // A path shorter than the pattern cannot contain it.
        if (filePathLength < patternLength) return NO_ATTACK;

        int matchStartIndex = filePath.indexOf(pattern);
        // indexOf returns -1 when there are no more matches, which ends the loop.
        while (matchStartIndex != NO_ATTACK && matchStartIndex < filePathLength) {
            // Matches recognised as a spaced path are skipped, even when they are tainted.
            if (!isValidSpacedPath(matchStartIndex, filePath)) {
                // Returns the first character inside the match that is tainted by an inspected
                // source.
                for (int i = matchStartIndex; i < matchStartIndex + patternLength; i++) {
                    if (taintData[i] != null && taintSourcesToInspect.contains(taintData[i].source)) return i;
                }
            }
            // Searching resumes after the whole match, so overlapping occurrences are not
            // examined.
            matchStartIndex = filePath.indexOf(pattern, matchStartIndex + patternLength);
        }

        return NO_ATTACK;
    }

    /**
     * Any index of 0 or more counts as an attack.
     */
    static boolean isAttack(int attackWidth) {
        return attackWidth > NO_ATTACK;
    }

    /**
     * Returns true when the separator and spaces before a match point back to another separator.
     * For example, in "a/ /../b" the "../" at index 4 has "/" at 3 and a space at 2, and the walk
     * back from 2 reaches "/" at 1. In "a/ /.." the "/.." at 3 leads back the same way. Matches
     * before index 2 never qualify.
     */
    private static boolean isValidSpacedPath(int matchIndex, String filePath) {
        int backSlashIndex = -1; // looking for this
        if (matchIndex >= 2) {
            if (filePath.charAt(matchIndex) == File.separatorChar) {
                // pattern = "/.."
                backSlashIndex = matchIndex - 1;
            } else if (filePath.charAt(matchIndex - 1) == File.separatorChar &&
                    filePath.charAt(matchIndex - 2) == ' ') {
                // pattern = "../" preceded by " /"
                backSlashIndex = matchIndex - 2;
            }
            // nonSpaceIndex below backSlashIndex means at least one space was skipped; a non-space
            // at backSlashIndex itself fails the test.
            if (backSlashIndex != -1) {
                // find first nonspace char backwards
                int nonSpaceIndex = getFirstIndexOfNonSpaceCharBackwards(filePath, backSlashIndex);
                // is it a separator?
                if (filePath.charAt(nonSpaceIndex) == File.separatorChar &&
                        nonSpaceIndex < backSlashIndex) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Stops at index 0 even when that character is a space, so callers must check the returned
     * character.
     */
    private static int getFirstIndexOfNonSpaceCharBackwards(String s, int startIndex) {
        char c = s.charAt(startIndex);
        while (startIndex > 0 && c == ' ') {
            startIndex--;
            c = s.charAt(startIndex);
        }
        return startIndex;
    }

    private String normalizeFileSeparatorsForWindowsFS(String filePath) {
        return filePath.replaceAll(PathTraversalBackend.FORWARD_SLASH_FILE_SEPARATOR, WIN_NETWORK_ABSOLUTE_PATH);
    }

}
