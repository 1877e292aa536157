/*
 * Searches raw byte arrays for byte subsequences (first, last, or from an index) and classifies
 * ASCII whitespace bytes. `startsWith` and `nextNonWhitespaceIndex` both use the whitespace test
 * to skip leading blanks. The search methods share `matches` for the element-by-element comparison
 * and return `NOT_FOUND` (-1) when there is no hit.
 */
package valvirel.core.utils;

public class ByteUtils {
	/**
	 * The whitespace set is space, newline, carriage return, tab, form feed and vertical tab.
	 */
	private static class Whitespace {

		private static final byte SPACE = " ".getBytes()[0];
		private static final byte NL = "\n".getBytes()[0];
		private static final byte CR = "\r".getBytes()[0];
		private static final byte TAB = "\t".getBytes()[0];
		private static final byte FORM_FEED = "\f".getBytes()[0];
		private static final byte VTAB = (byte) 0x0b;

		private static boolean isWhitespace(byte b) {
			return  SPACE == b
					|| NL == b
					|| CR == b
					|| TAB == b
					|| FORM_FEED == b
					|| VTAB == b
					;
		}

		private static boolean isWhitespace(byte[] bytes) {
			// A null array counts as whitespace, as does an empty one, since the loop finds no
			// non-whitespace byte.
			if (null == bytes) {
				return true;
			}
			for (byte b : bytes) {
				if (! isWhitespace(b)) {
					return false;
				}
			}
			return true;
		}
	}

	public static final int NOT_FOUND = -1;

	public static boolean contains(byte[] haystack, byte[] needle) {
		return indexOf(haystack, needle, 0) > NOT_FOUND;
	}

	public static boolean contains(byte[] haystack, byte[] needle, int fromIndex) {
		return indexOf(haystack, needle, fromIndex) > NOT_FOUND;
	}

	/**
	 * Skips leading whitespace in `source`, then compares `prefix` at the first non-whitespace
	 * byte, so "  ab" starts with "ab". When both arrays have equal length, no whitespace is
	 * skipped and the match must be exact.
	 */
	public static boolean startsWith(byte[] source, byte[] prefix) {
		if (source == null) {
			return false;
		}
		if (prefix.length > source.length) {
			return false;
		}
		if (prefix.length == source.length) {
			return matches(prefix, 0, source);
		}
		for (int i = 0; i < source.length; ++i) {
			// Stops once the remaining bytes are too few to hold the prefix.
			if (i + prefix.length > source.length) {
				return false;
			}
			if (isWhitespace(source[i])) {
				continue;
			}
			return matches(source, i, prefix);
		}
		return false;
	}

	public static int indexOf(byte[] haystack, byte[] needle) {
		return indexOf(haystack, needle, 0);
	}

	/**
	 * Scans forward from `fromIndex` and returns the first start position where `needle` fully
	 * matches. The equal-length case compares only at 0, whatever `fromIndex` is.
	 */
	public static int indexOf(byte[] haystack, byte[] needle, int fromIndex) {
		if (haystack == null) {
			return NOT_FOUND;
		}
		if (needle.length > haystack.length) {
			return NOT_FOUND;
		}
		if (needle.length == haystack.length) {
			return matches(needle, 0, haystack) ? 0 : NOT_FOUND;
		}
		for (int i = fromIndex; i < haystack.length; ++i) {
			if (i + needle.length > haystack.length) {
				return NOT_FOUND;
			}
			if (matches(haystack, i, needle)) {
				return i;
			}
		}
		return NOT_FOUND;
	}

	public static int lastIndexOf(byte[] haystack, byte[] needle) {
		if (haystack == null) {
			return NOT_FOUND;
		}
		if (needle.length > haystack.length) {
			return NOT_FOUND;
		}
		if (needle.length == haystack.length) {
			return matches(needle, 0, haystack) ? 0 : NOT_FOUND;
		}
		// Starts at the last position where the needle still fits. For example, haystack length 6
		// and needle length 2 start at 4, so `matches` never reads past the end.
		for (int i = haystack.length - needle.length; i >= 0; --i) {
			if (matches(haystack, i, needle)) {
				return i;
			}
		}
		return NOT_FOUND;
	}

	/**
	 * Assumes a.length >= offset + b.length.
	 */
	private static boolean matches(byte[] a, int offset, byte[] b) {
		for (int i = 0; i < b.length; ++i) {
			if (a[offset + i] != b[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the index of the first non-whitespace byte at or after `startIndex`, or -1 if only
	 * whitespace remains.
	 */
	public static int nextNonWhitespaceIndex(byte[] source, int startIndex) {
		if (source == null) {
			return NOT_FOUND;
		}
		for (int i = startIndex; i < source.length; ++i) {
			if (! isWhitespace(source[i])) {
				return i;
			}
		}
		return NOT_FOUND;
	}

	public static boolean isWhitespace(byte b) {
		return Whitespace.isWhitespace(b);
	}

	public static boolean isWhitespace(byte[] bytes) {
		return Whitespace.isWhitespace(bytes);
	}
}
