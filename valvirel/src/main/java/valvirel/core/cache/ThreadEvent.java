/*
 * Holds one thread's event for a ThreadEventCache, along with a key/value state map that is
 * created on first use. The event lasts until endEvent removes it from its cache. The map is a
 * plain HashMap with no locking here.
 */
package valvirel.core.cache;

import drlvm.unsafe.Inaccessible;

import java.util.HashMap;

@Inaccessible
public final class ThreadEvent 
{
	private final ThreadEventCache
	cache;
	private Thread
	thread;
	
	
	
	// Allocated on first use.
	private HashMap<Object, Object>
	mappedStates;
	
	
	
	ThreadEvent(ThreadEventCache cache, Thread thread)
	{
		this.cache = cache;
		this.thread = thread;
	}
	
	
	
	public void clearState(Object key)
	{
		HashMap<Object, Object> mappedStates = this.mappedStates;
		if (mappedStates != null) {
			mappedStates.remove(key);
		}
	}
	
	
	
	public void setState(Object key, Object value)
	{
		HashMap<Object, Object> mappedStates = this.mappedStates;
		if (mappedStates == null) {
			// The map is only created on the first set. Before that, getState returns null,
			// getSetStateCount returns 0 and clearState does nothing.
			this.mappedStates = mappedStates = new HashMap<>();
		}
		mappedStates.put(key, value);
	}
	
	
	
	public Object getState(Object key)
	{
		HashMap<Object, Object> mappedStates = this.mappedStates;
		if (mappedStates != null) {
			return mappedStates.get(key);
		}
		else {
			return null;
		}
	}
	
	
	
	public int getSetStateCount()
	{
		HashMap<Object, Object> mappedStates = this.mappedStates;
		if (mappedStates != null) {
			return mappedStates.size();
		}
		else {
			return 0;
		}
	}
	
	
	
	public void endEvent()
	{
		Thread thread = this.thread;
		// Nulling thread before calling the cache makes a repeat endEvent do nothing, so this
		// event removes its cache entry at most once.
		if (thread != null) {
			this.thread = null;
			cache.endEvent(thread);
		}
	}
	
	
	
	public static void endEvent(ThreadEvent event)
	{
		if (event != null) {
			event.endEvent();
		}
	}
}
