package valvirel.core.cache;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map whose keys are held weakly and compared by identity ({@code ==} and
 * {@link System#identityHashCode}), so that JDBC connections and statements, whatever their own
 * equals, can be mapped without keeping them alive. An entry disappears once its key is
 * collected. Not synchronized: wrap it with {@link java.util.Collections#synchronizedMap}.
 */
public class WeakIdentityHashMap<K, V> extends AbstractMap<K, V>
{
	/**
	 * Stands for the null key, which a weak reference cannot hold.
	 */
	private static final Object NULL_KEY = new Object();

	private final HashMap<IdentityWeakReference, V> map = new HashMap<IdentityWeakReference, V>();

	/**
	 * Keys enqueue here once collected, and expunge removes their entries.
	 */
	private final ReferenceQueue<Object> queue = new ReferenceQueue<Object>();

	@Override
	public V get(Object key)
	{
		expunge();
		// Lookup references get no queue, so they are never enqueued; only references stored by
		// put register with the queue.
		return map.get(new IdentityWeakReference(maskNull(key), null));
	}

	@Override
	public V put(K key, V value)
	{
		expunge();
		// When the key is already present, HashMap keeps the stored key and replaces only the
		// value, so the reference made here is dropped.
		return map.put(new IdentityWeakReference(maskNull(key), queue), value);
	}

	@Override
	public V remove(Object key)
	{
		expunge();
		return map.remove(new IdentityWeakReference(maskNull(key), null));
	}

	/**
	 * By identity, where AbstractMap's own would compare keys with equals.
	 */
	@Override
	public boolean containsKey(Object key)
	{
		expunge();
		return map.containsKey(new IdentityWeakReference(maskNull(key), null));
	}

	@Override
	public void clear()
	{
		// Collected keys may still be enqueued after this; expunge later polls them, and their
		// remove finds nothing.
		map.clear();
	}

	/**
	 * A read-only snapshot of the entries whose keys are still alive; AbstractMap builds size on it.
	 */
	@Override
	public Set<Map.Entry<K, V>> entrySet()
	{
		expunge();
		// An IdentityHashMap keeps keys that are equal under equals as separate entries in the
		// snapshot.
		final IdentityHashMap<K, V> entries = new IdentityHashMap<K, V>(map.size());
		for (Map.Entry<IdentityWeakReference, V> entry : map.entrySet())
		{
			final Object key = entry.getKey().get();
			// A key collected but not yet expunged reads null here and is skipped.
			if (key != null)
			{
				entries.put(WeakIdentityHashMap.<K>unmaskNull(key), entry.getValue());
			}
		}
		return Collections.unmodifiableMap(entries).entrySet();
	}

	private void expunge()
	{
		Reference<?> reference;
		while ((reference = queue.poll()) != null)
		{
			// The removal matches through the reference's own equals, which holds for itself even
			// after its referent is gone.
			map.remove(reference);
		}
	}

	private static Object maskNull(Object key)
	{
		// NULL_KEY is held strongly by a static field, so the entry for the null key is never
		// collected.
		return key == null ? NULL_KEY : key;
	}

	@SuppressWarnings("unchecked")
	private static <K> K unmaskNull(Object key)
	{
		return key == NULL_KEY ? null : (K) key;
	}

	/**
	 * Equal only to a reference to the same live object (or to itself, so that a collected entry
	 * can still be removed); the hash is the referent's identity hash, fixed at creation.
	 */
	private static final class IdentityWeakReference extends WeakReference<Object>
	{
		private final int hash;

		IdentityWeakReference(Object referent, ReferenceQueue<Object> queue)
		{
			super(referent, queue);
			// The hash must be taken now because get() returns null once the referent is
			// collected.
			this.hash = System.identityHashCode(referent);
		}

		@Override
		public int hashCode()
		{
			return hash;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			if (!(obj instanceof IdentityWeakReference))
				return false;
			final Object referent = get();
			return referent != null && referent == ((IdentityWeakReference) obj).get();
		}
	}
}
