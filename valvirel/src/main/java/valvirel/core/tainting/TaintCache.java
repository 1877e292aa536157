package valvirel.core.tainting;

import drlvm.unsafe.Inaccessible;

import java.util.concurrent.atomic.AtomicInteger;

import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;

/**
 * A fixed-size cache of taint data.
 * <p>
 * Entries are created by means of the static factory methods {@link #add(Object, TaintData[])}
 * and {@link #addWithHashCode(Object, TaintData[], int)}, which return the index of the new entry, and are
 * looked up with {@link #get(Object, int)}.
 * <p>
 * The cache can be dimensioned thru the flag {@code MaxTaintDataFlows}; it is disabled if the flag is not positive.
 */
@Inaccessible
class TaintCache {

	/**
	 * The cache length is clamped to [MIN_CACHE_SIZE, MAX_CACHE_SIZE]; for example, a flag value
	 * of 50 gives 10000.
	 */
	private static final int MAX_CACHE_SIZE = 1000000;
	private static final int MIN_CACHE_SIZE = 10000;
	private static TaintCache[] CACHE;
	private static int CACHE_LENGTH; // the current length of CACHE
	static boolean ENABLED;

	static { // determining cache length
		final int m = Flag.getIntOrZero("oceanic.MaxTaintDataFlows");
		if (m > 0) {
			ENABLED = true;

			CACHE_LENGTH = Math.min(m, MAX_CACHE_SIZE);
			// determining valid cache size
			CACHE_LENGTH = Math.max(CACHE_LENGTH, MIN_CACHE_SIZE);

			CACHE = new TaintCache[CACHE_LENGTH];
		} else {
			ENABLED = false;
			CACHE_LENGTH = 0;
			CACHE = null;
		}
		VMLog.debug(LogCategory.TAINTING, "CACHE_LENGTH=" + CACHE_LENGTH);
	}

	/**
	 * Stays null when the cache is disabled, so add and get must only be called when ENABLED is
	 * true.
	 */
	private static AtomicInteger atomicIndex;
	static { // initialize atomic index
		if (ENABLED) {
			atomicIndex = new AtomicInteger();
		}
	}

	Object tainted;
	TaintData[] metadata;

	/**
	 * Returns null when the slot has been reused for another object; callers must treat that as an
	 * eviction. An empty slot also returns null.
	 */
	static TaintCache get(Object s, final int i) {
		final TaintCache[] cache = CACHE;
		if (i >= 0 && cache.length > i) {
			final TaintCache cacheItem = cache[i];
			// Identity comparison is intended: an entry belongs only to the exact object it was
			// created for.
			if (cacheItem == null || cacheItem.tainted == s) {
				return cacheItem;
			}
		}
		return null;
	}

	static int add(Object s, TaintData[] taintData) {
		if (taintData != null) {
			final TaintCache cacheItem = new TaintCache(s, taintData);
			final TaintCache[] cache = CACHE;
			final int cacheIndex = allocIndexAtomic();

			cache[cacheIndex] = cacheItem;
			return cacheIndex;
		} else {
			// Zero is also a valid slot index, so a zero return does not by itself mean that
			// nothing was cached.
			return 0;
		}
	}

	static int addWithHashCode(Object s, TaintData[] taintData, int hashCode) {
		if (taintData != null) {
			final TaintCacheWithHashCode cacheItem = new TaintCacheWithHashCode(s, taintData, hashCode);
			final TaintCache[] cache = CACHE;
			final int cacheIndex = allocIndexAtomic();

			cache[cacheIndex] = cacheItem;
			return cacheIndex;
		} else {
			return 0;
		}
	}

	/**
	 * Selects the next index for the cache, wrapping around to 0 once the end of the cache is reached.
	 *
	 * @return Cache index
	 */
	private static int allocIndexAtomic() {
		// Index 0 is handed out only by the wrap-around CAS. If the CAS fails, another thread has
		// changed the counter and the loop retries. Slots are overwritten round-robin with no
		// eviction check.
		for (;;) {
			final int current = atomicIndex.incrementAndGet();
			if (current < CACHE_LENGTH) return current;
			if (atomicIndex.weakCompareAndSet(current, 0)) return 0;
		}
	}

	private TaintCache(Object parent, TaintData[] metadata) {
		this.tainted = parent;
		this.metadata = metadata;
	}

	final static class TaintCacheWithHashCode extends TaintCache {

		final int hashCode;

		TaintCacheWithHashCode(Object parent, TaintData[] metadata, int placeToUseTaintedHash) {
			super(parent, metadata);
			hashCode = placeToUseTaintedHash;
		}

		@Override
		final int getHashCode() {
			return hashCode;
		}
	}

	/**
	 * Plain entries report 0; only TaintCacheWithHashCode stores a real hash.
	 */
	int getHashCode() {
		return 0;
	}

	final void clear() {
		tainted = null;
		metadata = null;
	}
}
