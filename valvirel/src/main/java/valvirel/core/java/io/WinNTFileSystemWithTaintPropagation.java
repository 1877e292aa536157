/*
 * Normalizes and joins Windows-style paths while keeping per-character taint. The public normalize
 * scans for the first place that needs rewriting and passes the length of the untouched prefix to
 * the private normalize. That method rebuilds the rest through taint-aware builder appends; when
 * it starts from 0, normalizePrefix first emits any drive or UNC prefix. resolve joins parent and
 * child by filling a char array and a taint array in parallel, using separators from
 * WinNTFileSystemRI.
 */
package valvirel.core.java.io;

import valvirel.core.tainting.TaintBackend;
import valvirel.core.tainting.TaintData;
import valvirel.core.trampolines.FastStringBuilderTrampoline;
import valvirel.core.trampolines.FastStringTrampoline;

public class WinNTFileSystemWithTaintPropagation {
    private WinNTFileSystemWithTaintPropagation(){}

    public static String normalize(String pathname) {
        int len = pathname.length();
		char slash = WinNTFileSystemRI.slash;
		char altSlash = WinNTFileSystemRI.altSlash;
		char prevChar = 0;
		for (int i = 0; i < len; i++) {
			char current = pathname.charAt(i);
			// An alternate separator forces a rewrite from itself, or from the slash before it so
			// the pair collapses. A doubled slash at index 0–1 is left alone as a UNC start, and a
			// colon past index 1 restarts from 0.
			if (current==altSlash) return normalize(pathname, len, (prevChar == slash) ? i - 1 : i);
			if ((current == slash) && (prevChar == slash) && (i > 1)) return normalize(pathname, len, i - 1);
			if ((current == ':') && (i > 1)) return normalize(pathname, len, 0);
			prevChar = current;
		}
		if (prevChar == slash) return normalize(pathname, len, len - 1);
		return pathname;
    }
    
    private static String normalize(String pathname, int len, int off) {
		if (len == 0) return pathname;
		int n = len;
		// Offsets 0–2 can fall inside a drive or UNC prefix, so these restarts go back to the
		// beginning through normalizePrefix instead of copying part of a prefix.
		if (off < 3) off = 0;
		char slash = WinNTFileSystemRI.slash;
		StringBuilder builder = new StringBuilder(len);
		int pathOff;
		if (off == 0) pathOff = normalizePrefix(pathname, len, builder);
		else {
            pathOff = off;
            FastStringBuilderTrampoline.append_String(builder, pathname, 0, off);
        }
		
		// Example with slash '\': "c:\foo\\bar\" arrives with off 6, so "c:\foo" is copied. The
		// double separator collapses to one, "bar" is copied and the trailing separator is
		// dropped, giving "c:\foo\bar".
		while (pathOff < n) {
			int charOff = pathOff;
			if (!WinNTFileSystemRI.isSlash(pathname.charAt(pathOff++))) {
				FastStringBuilderTrampoline.append_String(builder, pathname, charOff, charOff + 1);
				continue;
			}
			// collapse a run of separators
			while ((pathOff < n) && WinNTFileSystemRI.isSlash(pathname.charAt(pathOff))) pathOff++;
			if (pathOff != n) {
				FastStringBuilderTrampoline.append_char(builder, slash);
				continue;
			}
			// A trailing separator run is dropped unless that would lose the root: "c:" becomes
			// "c:\", an empty result becomes one slash, and a lone slash is doubled to a UNC root.
			int cl = builder.length();
			if ((cl == 2) && (builder.charAt(1) == ':')) FastStringBuilderTrampoline.append_char(builder, slash);
			else if (cl == 0) FastStringBuilderTrampoline.append_char(builder, slash);
			else if ((cl == 1) && (WinNTFileSystemRI.isSlash(builder.charAt(0)))) FastStringBuilderTrampoline.append_StringBuilder(builder, builder, 0, 1);
			break;
		}

		return FastStringBuilderTrampoline.toString(builder);
	}
    
    /**
     * Leading separators before a drive letter are discarded, so "\c:x" yields the prefix "c:" and
     * returns 3. With no drive, two leading separators emit one slash and return 1; the main loop
     * then adds the second, so "\\server" keeps its double start.
     */
    private static int normalizePrefix(String pathname, int len, StringBuilder builder) {
		int offset = 0;
		while ((offset < len) && (WinNTFileSystemRI.isSlash(pathname.charAt(offset)))) {
			offset++;
		}
		if ((len - offset >= 2) &&
	     (WinNTFileSystemRI.isLetter(pathname.charAt(offset))) &&
	     (pathname.charAt(offset + 1) == ':')) {
	      FastStringBuilderTrampoline.append_String(builder, pathname, offset, offset + 2);
	      offset += 2;
		} else {
			offset = 0;
			if ((len >= 2) && (WinNTFileSystemRI.isSlash(pathname.charAt(0))) && (WinNTFileSystemRI.isSlash(pathname.charAt(1)))) {
				offset = 1;
				FastStringBuilderTrampoline.append_char(builder, WinNTFileSystemRI.slash);
			}
		}
		return offset;
	}
    

    public static String resolve(String parent, String child) {
        int pn = parent.length();
		if (pn == 0) return child;
		int cn = child.length();
		if (cn == 0) return parent;
		int childStart = 0;
		int parentEnd = pn;
		// isDirectory marks a bare drive such as "c:"; in that case a single leading slash in the
		// child is kept, so "c:" plus "\x" gives "c:\x".
		boolean isDirectory = (pn == 2) && (WinNTFileSystemRI.isLetter(parent.charAt(0))) && (parent.charAt(1) == ':');
		if ((cn > 1) && (child.charAt(0) == WinNTFileSystemRI.slash)) {
			if (child.charAt(1) == WinNTFileSystemRI.slash) childStart = 2;
			else if (!isDirectory) childStart = 1;
			if (cn == childStart) {
				if (parent.charAt(pn - 1) == WinNTFileSystemRI.slash) return FastStringTrampoline.substring(parent, 0, pn - 1);
				return parent;
			}
		}
		if (parent.charAt(pn - 1) == WinNTFileSystemRI.slash) parentEnd--;
		int strlen = parentEnd + cn - childStart;


        // Either taint array can be null, and then its slice of taints stays null. Taint entries
        // line up with chars, so each slice is copied with the same offsets as getChars.
        TaintData[] parentTaint = TaintBackend.getTaintData(parent);
        TaintData[] childTaint = TaintBackend.getTaintData(child);

        char[] chars;
        TaintData[] taints;
		if ((child.charAt(childStart) == WinNTFileSystemRI.slash) || (isDirectory)) {
		    chars = new char[strlen];
		    taints = new TaintData[chars.length];

            parent.getChars(0, parentEnd, chars, 0);
            if(parentTaint != null) System.arraycopy(parentTaint, 0, taints, 0, parentEnd);

            child.getChars(childStart, cn, chars, parentEnd);
            if(childTaint != null) System.arraycopy(childTaint, childStart, taints, parentEnd, cn-childStart);
        } else {
		    // Example: parent "a\" and child "b" give parentEnd 1 and strlen 2. The extra slot
		    // holds the inserted separator, whose taint entry stays null, and the result is "a\b".
		    chars = new char[strlen + 1];
		    taints = new TaintData[chars.length];

            parent.getChars(0, parentEnd, chars, 0);
            if(parentTaint != null) System.arraycopy(parentTaint, 0, taints, 0, parentEnd);

            chars[parentEnd] = WinNTFileSystemRI.slash;

            child.getChars(childStart, cn, chars, parentEnd + 1);
            if(childTaint != null) System.arraycopy(childTaint, childStart, taints, parentEnd+1, cn-childStart);
        }
		    
		
		return TaintBackend.newTaintedString(chars, taints);
    }

}
