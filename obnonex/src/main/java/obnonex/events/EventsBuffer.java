/*
 * The contract for collecting events, iterating them, removing a sent batch and reporting buffer
 * usage.
 */
package obnonex.events;

import java.util.Collection;
import java.util.Iterator;

public interface EventsBuffer<T extends Event> {
    void addEvent(T event);
    Iterator<T> iterator();
    void remove(Collection<T> events);
    EventBufferUsage getEventsBufferUsage();
}
