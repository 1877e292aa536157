package valvirel.core.cache;

import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * A set of at most {@code capacity} values that forgets its oldest value when a new one is added
 * to a full cache. Not synchronized: the owner synchronizes on the instance.
 */
public class FixedSizeCache<T>
{
	private final int capacity;

	/**
	 * Insertion order, oldest first.
	 */
	private final LinkedHashSet<T> values;

	public FixedSizeCache(int capacity)
	{
		if (capacity <= 0)
			throw new IllegalArgumentException("capacity must be positive");
		this.capacity = capacity;
		this.values = new LinkedHashSet<T>();
	}

	/**
	 * @return true if the value was not in the cache and is now added; false if it was there
	 * already (it is not moved to the newest position).
	 */
	public boolean add(T value)
	{
		if (values.contains(value))
			return false;
		if (values.size() >= capacity)
		{
			Iterator<T> oldest = values.iterator();
			oldest.next();
			oldest.remove();
		}
		return values.add(value);
	}
}
