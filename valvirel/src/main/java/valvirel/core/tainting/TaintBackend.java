/*
 * Routes taint queries and updates for String, StringBuilder and StringBuffer to TaintStore.IMPL,
 * sending them through TaintDebugger instead when taint debugging is on. It also keeps a global
 * taint mode driven by per-source reference counters. Enable and disable calls change the
 * counters, and setTaintMode switches the mode only when the container supports tainting. The
 * static array helpers keep per-character TaintData arrays aligned with their text when characters
 * are resized, copied, inserted or deleted.
 */
package valvirel.core.tainting;

import drlvm.unsafe.Inaccessible;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicInteger;

import valvirel.core.config.BuildInfo;
import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.utils.ArraysUtils;
import valvirel.core.utils.StringUtils;
import valvirel.core.utils.UnsafeUtils;

@Inaccessible
public final class TaintBackend {

	/**
	 * Only gates the conflict warning in checkTaintDataEquals.
	 */
	private static final boolean DEBUG_BUILD = BuildInfo.isDebugBuild();
	/**
	 * Assigned in the static block; when true, queries and updates also go through TaintDebugger.
	 */
	private static final boolean DEBUG_TAINTING;

	/** Character used to mask sensitive information. */
	private static final char MASK = '_';

	/**
	 * Zero or negative means no limit. With a limit of 100, a 150-entry taint array is dropped,
	 * and the string is stored without taint.
	 */
	private static final int MAX_TAINTED_STRING_LENGTH = Flag.getIntOrZero("oceanic.MaxTaintBufferLength");

	public static final Class STRING_BUILDER_CLASS = StringBuilder.class;
	public static final Class STRING_BUFFER_CLASS = StringBuffer.class;
	public static final Class STRING_CLASS = String.class;

	/**
	 * Computed once at class initialisation; setTaintMode throws for any real mode change when
	 * this is false.
	 */
	public static final boolean TAINTING_SUPPORTED = TaintStore.isSupported();

	private static final TaintMode DEFAULT_TAINT_MODE = TaintMode.DISABLED;

	/**
	 * Whether Strings whose hash code has already been computed may still be tainted.
	 * <p/> When false, {@link #setTaintDataDeprecated} uses {@link #isStringHashed} to skip such Strings.
	 */
	private static final boolean CAN_TAINT_HASHED_STRINGS;
	static {
		// An explicit user setting wins. Otherwise hashed Strings may be tainted when the store
		// does not taint hash codes, or when the host JVM is OpenJDK or Oracle.
		if (Flag.isSpecifiedByUser("oceanic.TaintHashedStrings")) {
			// honour user's choice
			CAN_TAINT_HASHED_STRINGS = Flag.getBoolean("oceanic.TaintHashedStrings");
		} else {
			// default value depends on back-end's support
			CAN_TAINT_HASHED_STRINGS = !TaintStore.IMPL.isHashcodeTainted() || jvmSupportsTaintedHashcodes(JREInfo.getHostInfo());
		}

		VMLog.info(LogCategory.TAINTING, "TAINT_HASHED_STRINGS is " + CAN_TAINT_HASHED_STRINGS);

		// Static initialisers run in textual order, so this is set before ENABLED_SOURCES is
		// created below.
		DEBUG_TAINTING = TaintDebugger.isDebuggingEnabled();
		VMLog.info(LogCategory.TAINTING, "DEBUG_TAINTING is " + DEBUG_TAINTING);
	}

	/**
	 * One counter per TaintSource, indexed by ordinal, counting enable calls not yet matched by a
	 * disable.
	 */
	private static final AtomicInteger[] ENABLED_SOURCES = createTaintSourcesCounters();

	private static AtomicInteger[] createTaintSourcesCounters() {
		// Sized by values().length so that every ordinal has a slot.
		AtomicInteger[] counters = new AtomicInteger[TaintSource.values().length];
		for (int i = 0; i < counters.length; i++) {
			counters[i] = new AtomicInteger(0);
		}
		return counters;
	}

	public enum TaintMode {
		/**
		 * This container does not support tainting.
		 */
		UNSUPPORTED,
		/**
		 * Tainting is disabled.
		 */
		DISABLED,
		/**
		 * Tainting is enabled.
		 */
		ENABLED;
	}

	public static boolean jvmSupportsTaintedHashcodes(JREInfo hostInfo) {
		return hostInfo.isOpenJDK() || hostInfo.isOracle();
	}

	public static boolean isTaintingSupported() {
		return TAINTING_SUPPORTED;
	}

	public static boolean isTaintSourceEnabled(TaintSource source) {
		return ENABLED_SOURCES[source.ordinal()].get() > 0;
	}

	public static boolean isTaintingEnabled() {
		return mode == TaintMode.ENABLED;
	}

	/**
	 * Starts as DISABLED and is changed only through setTaintMode.
	 */
	private static TaintMode mode = DEFAULT_TAINT_MODE;

	/**
	 * Reference-counted: each call increments the counter of every source in the set, so it should
	 * be paired with a setTaintingDisabled call on the same set. Enabling {A} twice and disabling
	 * {A} once leaves A's counter at 1. The mode becomes ENABLED if any counter is positive
	 * afterwards.
	 */
	public static void setTaintingEnabled(EnumSet<TaintSource> taintSources) {
		boolean atLeastOnEnabled = false;
		for (TaintSource s : TaintSource.ALL_SOURCES) {
			if (taintSources.contains(s)) {
				atLeastOnEnabled |= ENABLED_SOURCES[s.ordinal()].incrementAndGet() > 0;
			} else {
				atLeastOnEnabled |= ENABLED_SOURCES[s.ordinal()].get() > 0;
			}
		}
		// An unsupported container makes setTaintMode throw; swallowing the exception leaves the
		// mode unchanged.
		if (atLeastOnEnabled) {
			try {
				setTaintMode(TaintMode.ENABLED);
			} catch (UnsupportedOperationException e) {
				// tainting not supported -> don't switch modes
			}
		}
	}

	/**
	 * Decrements the counter of each source in the set. A counter already at zero is logged as an
	 * error and skipped instead of going negative. The mode becomes DISABLED only when every
	 * counter ends at zero.
	 */
	public static void setTaintingDisabled(EnumSet<TaintSource> taintSources) {
		boolean atLeastOneDisabled = true;
		for (TaintSource s : TaintSource.ALL_SOURCES) {
			if (taintSources.contains(s)) {
				if (ENABLED_SOURCES[s.ordinal()].get() == 0) {
					VMLog.error(LogCategory.TAINTING, "something is disabling taint source ["+s+"] without enabling it first", true);
					continue;
				}
				atLeastOneDisabled &= ENABLED_SOURCES[s.ordinal()].decrementAndGet() == 0;
			} else {
				atLeastOneDisabled &= ENABLED_SOURCES[s.ordinal()].get() == 0;
			}
		}
		if (atLeastOneDisabled) {
			try {
				setTaintMode(TaintMode.DISABLED);
			} catch (UnsupportedOperationException e) {
				// tainting not supported -> don't switch modes
			}
		}
	}

	private static void logMode() {
		VMLog.info(LogCategory.TAINTING, "Memory-Tainting mode set to " + mode);
	}

	/**
	 * Null or the current mode returns early, before the support check, so repeating a mode never
	 * throws. The debugger state is reset before the new mode is published.
	 */
	private static void setTaintMode(TaintMode newMode) {
		if (newMode == null || newMode == mode) {
			return;
		} else if (!TAINTING_SUPPORTED) {
			throw new UnsupportedOperationException("Memory-Tainting is not supported by this Container");
		}
		TaintDebugger.resetState();
		mode = newMode;
		logMode();
	}

	/**
	 * Masks every tainted character of the String.
	 *
	 * @param s String to be masked.
	 * @return String with masked sensitive information.
	 */
	public static String maskSensitiveInformation(String s) {
		if (s == null) {
			return null;
		}
		// Null means the String carries no taint, and the same instance is returned unchanged.
		TaintData[] taintData = getTaintData(s);
		if (taintData == null) {
			return s;
		}
		final StringBuilder sb = new StringBuilder(s);
		// Expects the taint array to be at least as long as the String. For "abcd" with taint at
		// indexes 1 and 2, the result is "a__d".
		for (int i = 0, max = s.length(); i < max; i++) {
			if (taintData[i] != null) {
				sb.setCharAt(i, MASK);
			}
		}
		return sb.toString();
	}

	private TaintBackend() {
	}

	/**
	 * Returns the same array only when its length already matches. Otherwise it builds a new array
	 * of newLength through copyOf; a null array yields a fresh all-null one.
	 */
	public static TaintData[] resize(TaintData[] old, final int newLength) {
		if (old != null && old.length == newLength) return old;

		return copyOf(old, 0, newLength);
	}

	/**
	 * A null source yields an all-null array of the requested length. Otherwise it copies the
	 * range [offset, offset + length).
	 */
	public static TaintData[] copyOf(TaintData[] old, int offset, int length) {
		if (DEBUG_TAINTING) {
			TaintDebugger.traceCopyOf(old, offset, length);
		}

		if (old != null) {
			return copyOfRange(old, offset, offset + length);
		} else {
			return new TaintData[length];
		}
	}

	/**
	 * Copies fromDim entries from old at fromOffset into taintData at fromOffset1. If taintData is
	 * null or not newDim long, it is first replaced by a newDim-long copy of its prefix. The
	 * return value is non-null only in that case. Null means the caller's array was updated in
	 * place.
	 */
	public static TaintData[] copy(TaintData[] old,
							final int fromOffset, TaintData[] taintData, final int fromOffset1,
							final int fromDim, final int newDim) {
		TaintData[] ret = null;
		if (taintData == null || taintData.length != newDim) {
			taintData = ret = copyOf(taintData, 0, newDim);
		}

		copyOrFill(old, fromOffset, taintData, fromOffset1, fromDim);

		return ret;
	}

	/**
	 * Opens a gap of fromDim entries at fromOffset1 by shifting the tail right, then fills the gap
	 * from old. With fromOffset1 = 2, fromDim = 3 and newDim = 10, five entries move from 2..6 to
	 * 5..9, and entries 2..4 receive old[fromOffset..fromOffset+2].
	 */
	public static TaintData[] insert(TaintData[] old,
							  final int fromOffset, TaintData[] taintData, final int fromOffset1,
							  final int fromDim, final int newDim) {
		final int toOffset = fromOffset1 + fromDim;
		TaintData[] ret = copy(
				taintData, fromOffset1,
				taintData, toOffset,
				newDim - toOffset, newDim);
		// The gap must be written into the array that copy actually shifted, so callers must use a
		// non-null return value.
		if (ret != null) {
			taintData = ret;
		}

		copyOrFill(old, fromOffset, taintData, fromOffset1, fromDim);

		return ret;
	}

	/**
	 * Closes a gap of lengthAfter entries at offset by shifting the tail left, then nulls the
	 * freed end. With offset 2, lengthAfter 3 and newLength 10, entries 5..9 move to 2..6 and
	 * entries 7..9 are cleared. The return follows the same convention as copy.
	 */
	public static TaintData[] delete(TaintData[] taintData,
							  final int offset,
							  final int lengthAfter,
							  final int newLength) {
		final int offset1 = offset + lengthAfter;
		final TaintData[] ret = copy(
				taintData, offset1,
				taintData, offset,
				newLength - offset1, newLength);
		if (ret != null) taintData = ret;

		fill(taintData, newLength - lengthAfter, lengthAfter, null);

		return ret;
	}

	/**
	 * Does nothing for a null array or a start past its end; the end is clamped to the array
	 * length.
	 */
	public static void fill(TaintData[] taintData, int offset, int fromLength, TaintData fillTaint) {
		if (taintData == null || !(offset < taintData.length)) {
			return;
		}

		final int til = Math.min(offset + fromLength, taintData.length);
		Arrays.fill(taintData, offset, til, fillTaint);
	}

	/**
	 * If old has fewer than fromLength entries after offs1, the missing destination entries are
	 * nulled and only the available ones are copied. With old.length 4, offs1 2 and fromLength 5,
	 * lim is 2, so destination offs2+2..offs2+4 is nulled and two entries are copied. A null old
	 * clears the whole range.
	 */
	private static void copyOrFill(TaintData[] old, int offs1, TaintData[] taintData, int offs2, int fromLength) {
		if (old != null) {
			final int lim = old.length - offs1;
			if (lim < fromLength) {
				final int start = offs2 + lim;
				Arrays.fill(taintData, start, start + (fromLength - lim), null);
				fromLength = lim;
			}
			System.arraycopy(old, offs1, taintData, offs2, fromLength);
		} else {
			Arrays.fill(taintData, offs2, offs2 + fromLength, null);
		}
	}

	/**
	 * lim is inclusive: offs 0 and lim 3 check four entries.
	 */
	public static boolean isTainted(TaintData[] taint, int offs, int lim) {
		if (taint == null) return false;

		for (int i = offs; i <= lim; i++) {
			if (taint[i] != null) return true;
		}
		return false;
	}

	/**
	 * A null String counts as untainted on the direct path.
	 */
	public static boolean isTainted(String s) {
		if (!DEBUG_TAINTING) {
			return s != null && TaintStore.IMPL.isTainted(s);
		} else {
			// run method through an extra layer for testing and debugging
			return TaintDebugger.traceIsTainted(s);
		}
	}

	public static boolean isTainted(StringBuilder sb) {
		if (!DEBUG_TAINTING) {
			return sb != null && TaintStore.IMPL.isTainted(sb);
		} else {
			// run method through an extra layer for testing and debugging
			return TaintDebugger.traceIsTainted(sb);
		}
	}

	public static boolean isTainted(StringBuffer sb) {
		if (!DEBUG_TAINTING) {
			return sb != null && TaintStore.IMPL.isTainted(sb);
		} else {
			// run method through an extra layer for testing and debugging
			return TaintDebugger.traceIsTainted(sb);
		}
	}

	/**
	 * Reads the store directly, bypassing the debug layer. An empty taint array counts as fully
	 * tainted, because the loop finds no null entry.
	 */
	public static boolean isFullyTainted(String s) {
		return isFullyTainted(TaintStore.IMPL.getTaintData(s));
	}

	static boolean isFullyTainted(TaintData[] taintData) {
		return taintData != null && containsOnlyTaintedData(taintData);
	}

	private static boolean containsOnlyTaintedData(TaintData[] taintData) {
		for (TaintData aTaintData : taintData) {
			if (aTaintData == null)
				return false;
		}
		return true;
	}

	/**
	 * A null argument counts as not tainted.
	 */
	public static boolean isNotTainted(String s) {
		if (!DEBUG_TAINTING) {
			return s == null || !TaintStore.IMPL.isTainted(s);
		} else {
			// run method through an extra layer for testing and debugging
			return TaintDebugger.traceIsNotTainted(s);
		}
	}

	public static boolean isNotTainted(StringBuilder sb) {
		if (!DEBUG_TAINTING) {
			return sb == null || !TaintStore.IMPL.isTainted(sb);
		} else {
			// run method through an extra layer for testing and debugging
			return TaintDebugger.traceIsNotTainted(sb);
		}
	}

	public static boolean isNotTainted(StringBuffer sb) {
		if (!DEBUG_TAINTING) {
			return sb == null || !TaintStore.IMPL.isTainted(sb);
		} else {
			// run method through an extra layer for testing and debugging
			return TaintDebugger.traceIsNotTainted(sb);
		}
	}

	/**
	 * Both arguments must be untainted; the second is checked only if the first passes.
	 */
	public static boolean isNotTainted(String s, StringBuilder sb) {
		return isNotTainted(s) && isNotTainted(sb);
	}

	public static boolean isNotTainted(String s, StringBuffer sb) {
		return isNotTainted(s) && isNotTainted(sb);
	}

	public static boolean isNotTainted(StringBuilder sb1, StringBuffer sb2) {
		return isNotTainted(sb1) && isNotTainted(sb2);
	}

	public static boolean isNotTainted(String s1, String s2) {
		return isNotTainted(s1) && isNotTainted(s2);
	}

	public static boolean isNotTainted(StringBuilder s1, StringBuilder s2) {
		return isNotTainted(s1) && isNotTainted(s2);
	}

	public static boolean isNotTainted(StringBuffer s1, StringBuffer s2) {
		return isNotTainted(s1) && isNotTainted(s2);
	}

	/**
	 * Returns null when a positive limit is exceeded; callers treat null as carrying no taint.
	 */
	private static TaintData[] checkTaintDataSize(TaintData[] taintData) {
		final int maxSize = MAX_TAINTED_STRING_LENGTH;
		// avoid overly large arrays
		if (taintData != null && taintData.length > maxSize && maxSize > 0) {
			return null;
		}
		return taintData;
	}

	/**
	 * Reads the String's cached hash field through Unsafe. A non-zero value counts as hashed only
	 * if the String is untainted. A zero value forces a hash computation through HashcodeHelper,
	 * and the method reports true only if that computation returns zero.
	 */
	static boolean isStringHashed(String s) {
		if (UnsafeUtils.getInt(s, StringUtils.STRING_HASH_OFFSET) != 0) {
			// hashCode has already been computed, make sure it was computed WITHOUT tainting
			return !TaintStore.IMPL.isTainted(s);
		} else {
			// hashCode not yet computed, force processing
			return HashcodeHelper.computeHashCode(s) == 0;
		}
	}

	/**
	 * Removes any taint data from the given String.
	 * @param s  the String to un-taint.
	 */
	public static void clearTaintData(String s) {
		// A null array with internalCall true is the removal request.
		if (s != null) setTaintDataUnsafe(s, null, true);
	}

	/**
	 * Copies the String so that the taint attaches to a new instance. Every character gets the
	 * same TaintData, unless the length exceeds a positive limit.
	 */
	public static String newTaintedString(String s, TaintData taintData) {
		if (s == null) {
			return null;
		}
		s = new String(s);

		if (taintData != null && (MAX_TAINTED_STRING_LENGTH <= 0 || s.length() <= MAX_TAINTED_STRING_LENGTH)) {
			final TaintData[] arr = new TaintData[s.length()];
			Arrays.fill(arr, taintData);
			setTaintDataUnsafe(s, arr, true);
		}
		return s;
	}

	/**
	 * An oversized taint array is dropped, and the new String is returned without taint.
	 */
	public static String newTaintedString(char[] value, TaintData[] taintData) {
		if (value == null) {
			return null;
		}
		final String s = new String(value);
		final TaintData[] taints = checkTaintDataSize(taintData);
		if (taints != null) {
			setTaintDataUnsafe(s, taints, true);
		}
		return s;
	}

	public static String newTaintedString(String s, TaintData[] taintData) {
		if (s == null) {
			return null;
		}
		s = new String(s);
		final TaintData[] taints = checkTaintDataSize(taintData);
		if (taints != null) {
			setTaintDataUnsafe(s, taints, true);
		}
		return s;
	}

	/**
	 * The store is updated before tracing, so the debugger sees the stored array.
	 */
	private static void setTaintDataUnsafe(String s, TaintData[] taintData, boolean internalCall) {
		TaintStore.IMPL.setTaintData(s, taintData, internalCall);

		if (DEBUG_TAINTING) {
			TaintDebugger.traceUpdate(s, taintData);
		}
	}

	/**
	 * When hashed Strings may not be tainted, Strings reported by isStringHashed are left
	 * untouched. An oversized array becomes null here and is still stored, as in clearTaintData.
	 */
	@Deprecated
	static void setTaintDataDeprecated(String s, TaintData[] taintData) {
		if (s != null && (CAN_TAINT_HASHED_STRINGS || !isStringHashed(s))) {
			final TaintData[] taints = checkTaintDataSize(taintData);
			setTaintDataUnsafe(s, taints, CAN_TAINT_HASHED_STRINGS);
		}
	}

	/**
	 * An oversized array becomes null and is still passed to the store.
	 */
	public static void setTaintData(StringBuilder s, TaintData[] taintData) {
		if (s != null) {
			final TaintData[] taints = checkTaintDataSize(taintData);
			TaintStore.IMPL.setTaintData(s, taints);
			if (DEBUG_TAINTING) {
				TaintDebugger.traceUpdate(s, taints);
			}
		}
	}

	public static void setTaintData(StringBuffer s, TaintData[] taintData) {
		if (s != null) {
			final TaintData[] taints = checkTaintDataSize(taintData);
			TaintStore.IMPL.setTaintData(s, taints);
			if (DEBUG_TAINTING) {
				TaintDebugger.traceUpdate(s, taints);
			}
		}
	}

	/**
	 * In debug mode the debugger may create taint data for testing instead of returning the
	 * store's value.
	 */
	public static TaintData[] getTaintData(String s) {
		if (s != null) {
			if (!DEBUG_TAINTING) {
				return TaintStore.IMPL.getTaintData(s);
			} else {
				// run method through an extra layer for testing and debugging
				return TaintDebugger.getOrCreateTaintDataForTesting(s);
			}
		} else {
			return null;
		}
	}

	public static TaintData[] getTaintData(StringBuilder s) {
		if (s != null) {
			if (!DEBUG_TAINTING) {
				return TaintStore.IMPL.getTaintData(s);
			} else {
				// run method through an extra layer for testing and debugging
				return TaintDebugger.getOrCreateTaintDataForTesting(s);
			}
		} else {
			return null;
		}
	}

	public static TaintData[] getTaintData(StringBuffer s) {
		if (s != null) {
			if (!DEBUG_TAINTING) {
				return TaintStore.IMPL.getTaintData(s);
			} else {
				// run method through an extra layer for testing and debugging
				return TaintDebugger.getOrCreateTaintDataForTesting(s);
			}
		} else {
			return null;
		}
	}

	/**
	 * Taint a character range with the given data.
	 *
	 * @param sb StringBuffer to taint.
	 * @param offset Offset in the StringBuffer, i.e. the taint data index.
	 * @param len Length of the range that should be tainted.
	 * @param data Data with which the characters are associated.
	 */
	public static void setTainted(StringBuffer sb, int offset, int len, TaintData data) {
		// Does nothing when tainting is unsupported or the buffer is empty. With length 5, offset
		// 3 and len 3, the range ends at 6, so the call is rejected by an assertion.
		if (!TaintBackend.isTaintingSupported()) {
			return;
		}
		final int length = sb.length();
		if (length > 0) {
			if ((offset + len) > length) {
				VMLog.__assert(false, "illegal bounds for setTaint operation");
				return;
			}
			// The current taint array is merged with the new range rather than replaced.
			final TaintData[] curData = getTaintData(sb);
			final TaintData[] newData = getPreviousTaintData(sb, offset, len, data, curData);
			setTaintData(sb, newData);
			if (DEBUG_TAINTING) {
				TaintDebugger.traceCopyOf(null, 0, newData.length);
				TaintDebugger.traceUpdate(sb, newData);
			}
		}
	}

	/**
	 * Reuses curData in place when it already covers offset + len. Otherwise it copies curData
	 * into a new array of the sequence's length, or allocates one when curData is null. For
	 * example, curData of length 3 with a length-6 sequence, offset 2 and len 3 yields a length-6
	 * array, keeps entries 0..2, then sets entries 2..4 to data.
	 */
	static TaintData[]
	getPreviousTaintData(CharSequence sb, final int offset, final int len, final TaintData data, TaintData[] curData) {
		final int sbLength = sb.length();
		if (curData != null) {
			// Compares only the overlap with the existing array; entries beyond it are new.
			checkTaintDataEquals(sb, curData, data, offset, Math.min(offset + len, curData.length));
			if (curData.length < offset + len) {
				final TaintData[] arr = new TaintData[sbLength];
				System.arraycopy(curData, 0, arr, 0, curData.length);
				curData = arr;
			}
		} else {
			curData = new TaintData[sbLength];
		}
		ArraysUtils.fill(curData, offset, offset + len, data);
		return curData;
	}

	/**
	 * Stops at the first entry in range not equal to data, with a warning only in debug builds; it
	 * does not modify curData. Because data.equals(null) is false, any untainted entry in the
	 * range counts as differing, and data itself must be non-null.
	 */
	private static void checkTaintDataEquals(CharSequence sb, TaintData[] curData, TaintData data, int offset, int lim) {
		for (int i = offset; i < lim; i++) {
			if (!data.equals(curData[i])) {
				if (DEBUG_BUILD) {
					VMLog.warn(LogCategory.TAINTING, "New taint (" + data + ") conflicts with previous taint (" + curData[i] + "), skipping new taint for string=" + sb);
				}
				return;
			}
		}
	}

	/**
	 * Copies the range {@code [start, end)} of {@code src} via {@link ArraysUtils#copyOfRange}.
	 */
	private static <T> T[] copyOfRange(final T[] src, final int start, final int end) {
		return ArraysUtils.copyOfRange(src, start, end);
	}

}
