package valvirel.core.tainting;

import drlvm.unsafe.Inaccessible;

import java.util.Set;

import valvirel.core.config.Flag;

/**
 * The <code>TaintData</code> holds taint information.
 * <p/> Instances of this class can be retrieved using:
 * <ul>
 *   <li>{@link #getTaintData(String, Set)} for {@code String}s</li>
 *   <li>{@link #getTaintData(TaintData[], int, Set)} for {@code TaintData[]}</li>
 * </ul>
 */
@Inaccessible
public class TaintData {

	/**
	 * Read once at class load; changing the flag later has no effect.
	 */
	public static final boolean IS_DISABLED_TAINT_METADATA = Flag.getBoolean("oceanic.DisableTaintMetadata");

	public final TaintSource source;

	public final TaintDescription taintDescription;

	/**
	 * Returns the taint data of the given {@link String}, keeping only entries from the given sources.
	 *
	 * @param s String for which the TaintData should be returned.
	 * @return filtered {@link TaintData} array or null.
	 */
	public static TaintData[] getTaintData(String s, Set<TaintSource> taintSources) {
		final TaintData[] allTaints = TaintBackend.getTaintData(s);
		return filterBySources(allTaints, taintSources);
	}

	public static boolean isTaintedWithAnyOfTaintSources(String s, Set<TaintSource> taintSources) {
		final TaintData[] allMetaData = TaintBackend.getTaintData(s);
		return allMetaData != null && hasAnyOfTaintSouces(allMetaData, taintSources);
	}

	public static TaintData[] filterBySources(TaintData[] allData, Set<TaintSource> taintSources) {
		if (allData == null) {
			return null;
		}
		// Keeps the original length and index positions; entries from other sources become null
		// rather than being removed.
		final TaintData[] filteredData = new TaintData[allData.length];
		for (int i = 0; i < allData.length; i++) {
			final TaintData taintData = allData[i];
			if (taintData != null && taintSources.contains(taintData.source)) {
				filteredData[i] = taintData;
			}
		}
		return filteredData;
	}

	public static boolean hasAnyOfTaintSouces(TaintData[] allData, Set<TaintSource> taintSources) {
		for (TaintData taintData : allData) {
			if (taintData != null && taintSources.contains(taintData.source)) {
				return true;
			}
		}
		return false;
	}

	public static TaintData getTaintData(TaintData[] metaData, int index, Set<TaintSource> taintSources) {
		// A negative index is not checked here and throws ArrayIndexOutOfBoundsException.
		if (metaData == null || metaData.length <= index) {
			return null;
		} else {
			final TaintData taintData = metaData[index];
			if (taintData != null && taintSources.contains(taintData.source)) {
				return taintData;
			} else {
				return null;
			}
		}
	}

	/**
	 * Checks whether this <code>TaintData[]</code> contains this <code>TaintData</code> at this index.
	 *
	 * @param index Index to check
	 * @return True if TaintData has been found, otherwise false.
	 */
	public static boolean isTainted(TaintData[] metaData, int index, Set<TaintSource> taintSources) {
		return getTaintData(metaData, index, taintSources) != null;
	}

	/**
	 * Checks whether this <code>TaintData[]</code> contains at least one character that is tainted
	 * with one of the given {@link TaintSource}s.
	 *
	 * @param start Index of the start character to check.
	 * @param end Index of the end character to check.
	 * @return True if TaintData has been found, otherwise false.
	 */
	public static boolean checkAtLeastOneTainted(TaintData[] metaData, int start, int end, Set<TaintSource> taintSources) {
		if (metaData == null) {
			return false;
		}
		// end is exclusive.
		for (int i = start; i < end; i++) {
			if (isTainted(metaData, i, taintSources)) {
				return true;
			}
		}
		return false;
	}

	public static boolean checkFullyTainted(TaintData[] metaData, Set<TaintSource> taintSources) {
		// A null array is passed on to the overload, which returns false for it.
		return checkFullyTainted(metaData, 0, metaData == null ? 0 : metaData.length, taintSources);
	}

	public static boolean checkFullyTainted(TaintData[] metaData, int start, int end, Set<TaintSource> taintSources) {
		if (metaData == null) {
			return false;
		}
		// An empty range counts as fully tainted when metaData is non-null.
		for (int i = start; i < end; i++) {
			if (!isTainted(metaData, i, taintSources)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Creates a {@link TaintData} markup for testing purpose.
	 */
	static TaintData createTestInstance() {
		return new TaintData();
	}

	public TaintData(TaintSource source, TaintDescription description) {
		if (source == null) {
			throw new IllegalArgumentException("TaintSource should never be null");
		}
		if (description == null) {
			throw new IllegalArgumentException("TaintDescription should never be null");
		}
		this.source = source;
		this.taintDescription = description;
	}

	private TaintData() {
		this.source = TaintSource.BUILT_IN_SELF_TEST;
		this.taintDescription = TaintDescription.fromLabel("BuiltInSelfTest.TAINTING: the quick brown fox jumped over the lazy dog");
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof TaintData)) return false;
		final TaintData that = (TaintData) obj;
		// taintDescription is non-null for every instance, because both constructors set it.
		return this.source == that.source && this.taintDescription.equals(that.taintDescription);
	}

	@Override
	public int hashCode() {
		// Equal instances share the same source object, so hashing the source is consistent with equals.
		return source.hashCode();
	}

}
