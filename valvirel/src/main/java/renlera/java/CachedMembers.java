/*
 * Caches looked-up members for the current code implementation, keyed either by a name string or
 * by a class whose entry heads a chain of name-tagged descriptors. Every find and save goes
 * through currentMap, which throws away the whole cache when the trampoline reports a newer
 * timestamp. When there is no current code implementation, nothing is stored: finds return null
 * and saves just hand back the member.
 */
package renlera.java;

import java.util.concurrent.ConcurrentHashMap;

import valvirel.core.armr.patch.CodeBlockTrampoline;
import valvirel.core.armr.patch.CodeImpl;

final class CachedMembers<T> {
	private volatile long lastTime = Long.MIN_VALUE;
	private ConcurrentHashMap<CodeImpl, ConcurrentHashMap<Object, Descriptor<T>>> cachedMembers;

	private static final class Descriptor<T> {
		volatile Descriptor<T> next;
		final String symbol;
		final T member;

		Descriptor(String symbol, T member) {
			this.symbol = symbol;
			this.member = member;
		}
	}

	private ConcurrentHashMap<Object, Descriptor<T>> currentMap(boolean create) {
		final CodeImpl impl = CodeBlockTrampoline.currentCodeImpl();
		if (impl == null) {
			return null;
		}
		// A newer timestamp invalidates everything cached so far
		final long currentTimeStamp = CodeBlockTrampoline.getCurrentTimeStamp();
		// lastTime starts at Long.MIN_VALUE, so the first call with a later timestamp builds the
		// outer map; after that the map is replaced, not cleared.
		if (lastTime < currentTimeStamp) {
			cachedMembers = new ConcurrentHashMap<CodeImpl, ConcurrentHashMap<Object, Descriptor<T>>>();
			lastTime = currentTimeStamp;
		}
		ConcurrentHashMap<Object, Descriptor<T>> map = cachedMembers.get(impl);
		if (map != null) {
			return map;
		}
		// Finds pass false, so a lookup miss leaves no empty map behind.
		if (create) {
			map = new ConcurrentHashMap<Object, Descriptor<T>>();
			cachedMembers.put(impl, map);
		}
		return map;
	}

	// methods with name (no class)

	T findMember(String name) {
		final ConcurrentHashMap<Object, Descriptor<T>> map = currentMap(false);
		if (map != null) {
			final Descriptor<T> descriptor = map.get(name);
			// Name keys and Class keys share one map; the symbol check confirms that the entry
			// holds this name.
			if (descriptor != null && descriptor.symbol.equals(name)) {
				return descriptor.member;
			}
		}
		return null;
	}

	T saveMember(String name, T member) {
		final ConcurrentHashMap<Object, Descriptor<T>> map = currentMap(true);
		if (map != null) {
			map.put(name, new Descriptor<T>(name, member));
		}
		return member;
	}

	// methods with class

	T findMember(Class<?> type, String name) {
		final ConcurrentHashMap<Object, Descriptor<T>> map = currentMap(false);
		if (map != null) {
			for (Descriptor<T> descriptor = map.get(type); descriptor != null; descriptor = descriptor.next) {
				if (descriptor.symbol.equals(name)) {
					return descriptor.member;
				}
			}
		}
		return null;
	}

	T saveMember(Class<?> type, String name, T member) {
		final ConcurrentHashMap<Object, Descriptor<T>> map = currentMap(true);
		if (map != null) {
			// Append to the chain of members for this class while holding
			// the map's lock so concurrent saves do not lose entries.
			synchronized (map) {
				Descriptor<T> descriptor = map.get(type);
				if (descriptor != null) {
					// Appends at the tail of the chain without checking for the name; if a name is
					// saved twice, find returns the first entry.
					for (;;) {
						if (descriptor.next == null) {
							descriptor.next = new Descriptor<T>(name, member);
							break;
						}
						descriptor = descriptor.next;
						if (descriptor == null) {
							break;
						}
					}
				} else {
					map.put(type, new Descriptor<T>(name, member));
				}
			}
		}
		return member;
	}
}
