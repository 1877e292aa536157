package valvirel.core.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A set of at most {@code capacity} values that forgets its oldest value when a new one is added
 * to a full cache. Not synchronized: the owner synchronizes on the instance.
 */
public class FixedSizeCache<T>
{
	/**
	 * Insertion order, oldest first; the eldest goes once a new value passes the capacity.
	 */
	private final LinkedHashMap<T, Boolean> values;

	public FixedSizeCache(final int capacity)
	{
		this.values = new LinkedHashMap<T, Boolean>()
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<T, Boolean> eldest)
			{
				// This runs after each insertion: with capacity 2, adding a, b, c leaves b, c. A
				// capacity of 0 or less keeps nothing, because each new value is evicted at once.
				return size() > capacity;
			}
		};
	}

	/**
	 * @return true if the value was not in the cache and is now added; false if it was there
	 * already (it is not moved to the newest position).
	 */
	public boolean add(T value)
	{
		// This returns true even when a capacity of 0 or less evicts the value straight away.
		return values.put(value, Boolean.TRUE) == null;
	}
}
