/*
 * Keeps events in a concurrent queue bounded by MAX_BUFFER_SIZE. remove drops a batch and records
 * the time, which the usage report returns together with the current size and the cap.
 */
package obnonex.events;

import java.util.AbstractQueue;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ThreadSafeEventsBuffer<T extends Event> implements EventsBuffer<T> {
    private static final int MAX_BUFFER_SIZE = 100_000;

    private AbstractQueue<T> queue = new ConcurrentLinkedQueue<>();
    /**
     * This stays 0 until the first call to remove.
     */
    private long lastFlushDate;

    @Override
    public void addEvent(T event) {
        // An event is added only while the queue holds at most MAX_BUFFER_SIZE events; otherwise
        // it is dropped with no error.
        if (queue.size() <= MAX_BUFFER_SIZE) {
            queue.add(event);
        }
    }

    @Override
    public Iterator<T> iterator() {
        return queue.iterator();
    }

    @Override
    public void remove(Collection<T> events) {
        queue.removeAll(events);
        lastFlushDate = System.currentTimeMillis();
    }

    @Override
    public EventBufferUsage getEventsBufferUsage() {
        return new EventBufferUsage(queue.size(), lastFlushDate, MAX_BUFFER_SIZE);
    }
}
