/*
 * Tracks at most one ThreadEvent per thread in a concurrent map keyed by thread, together with an
 * atomic count of live events; both are created on the first startEvent. ThreadEvent.endEvent
 * calls back into endEvent to drop the entry. The current-thread helpers look up the caller's
 * event and act on its state map, returning null or false when the caller has no event.
 */
package valvirel.core.cache;

import drlvm.unsafe.Inaccessible;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

@Inaccessible
public final class ThreadEventCache
{
	private volatile ConcurrentHashMap<Thread, ThreadEvent>
	events;
	private AtomicInteger
	eventCount;
	
	
	
	/**
	 * Synchronized so that only one map and one counter are ever created. eventCount is assigned
	 * before the volatile events write, so a thread that reads events as non-null also sees the
	 * counter.
	 */
	private synchronized ConcurrentHashMap<Thread, ThreadEvent> alloc()
	{
		if (events == null) {
			eventCount = new AtomicInteger();
			events = new ConcurrentHashMap<Thread, ThreadEvent>();
		}
		return events;
	}
	
	
	
	public ThreadEvent startEvent()
	{
		return startEvent(false);
	}
	
	
	
	public ThreadEvent startEvent(boolean getIfExists)
	{
		Thread thread = Thread.currentThread();
		ConcurrentHashMap<Thread, ThreadEvent> events = this.events;
		if (events == null) {
			events = alloc();
		}
		else {
			ThreadEvent event = events.get(thread);
			if (event != null) {
				// An existing event is returned only when getIfExists is true. Otherwise null is
				// returned and the running event is left in place.
				return getIfExists ? event : null;
			}
		}
		ThreadEvent event = new ThreadEvent(this, thread);
		// The counter only grows when put added a new key, which keeps it in step with the number
		// of map entries.
		if (events.put(thread, event) == null) {
			eventCount.incrementAndGet();
		}
		return event;
	}
	
	
	
	void endEvent(Thread thread)
	{
		ConcurrentHashMap<Thread, ThreadEvent> events = this.events;
		if (events != null) {
			if (events.remove(thread) != null) {
				eventCount.decrementAndGet();
			}
		}
	}
	
	
	
	public ThreadEvent getCurrentEvent()
	{
		AtomicInteger eventCount = this.eventCount;
		// When no events are live, the counter check skips the map lookup.
		if (eventCount != null && eventCount.get() != 0) {
			return events.get(Thread.currentThread());
		}
		else {
			return null;
		}
	}
	
	
	
	public Object getCurrentStateValue(Object key)
	{
		ThreadEvent event = getCurrentEvent();
		if (event != null) {
			return event.getState(key);
		}
		else {
			return null;
		}
	}
	
	
	
	public int getEventCount()
	{
		AtomicInteger eventCount = this.eventCount;
		if (eventCount == null) {
			return 0;
		}
		else {
			return eventCount.get();
		}
	}
	
	
	
	public boolean setCurrentState(Object key, Object value)
	{
		ThreadEvent event = getCurrentEvent();
		if (event != null) {
			event.setState(key, value);
			return true;
		}
		else {
			return false;
		}
	}
	
	
	
	public boolean clearCurrentState(Object key)
	{
		ThreadEvent event = getCurrentEvent();
		if (event != null) {
			event.clearState(key);
			return true;
		}
		else {
			return false;
		}
	}
}
