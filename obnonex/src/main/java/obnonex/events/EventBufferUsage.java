package obnonex.events;

/**
 * Snapshot of how full an events buffer is.
 */
public class EventBufferUsage {

    /**
     * One instance is shared by every caller of none(). Its fields are final.
     */
    private static final EventBufferUsage NONE = new EventBufferUsage(0, 0L, 0);

    private final int eventBufferSize;
    private final long eventBufferLastFlushTimestamp;
    private final int maxBufferSize;

    public EventBufferUsage(final int eventBufferSize, final long eventBufferLastFlushTimestamp, final int maxBufferSize) {
        this.eventBufferSize = eventBufferSize;
        this.eventBufferLastFlushTimestamp = eventBufferLastFlushTimestamp;
        this.maxBufferSize = maxBufferSize;
    }

    /**
     * @return usage of no buffer: empty, never flushed and never full
     */
    public static EventBufferUsage none() {
        return NONE;
    }

    public int getEventBufferSize() {
        return eventBufferSize;
    }

    /**
     * @return time of the last flush in milliseconds, or 0 if the buffer was never flushed
     */
    public long getEventBufferLastFlushTimestamp() {
        return eventBufferLastFlushTimestamp;
    }

    public int getMaxBufferSize() {
        return maxBufferSize;
    }

    /**
     * @return true once the buffer holds its maximum size, from which on new events are dropped
     */
    public boolean isFull() {
        // A maxBufferSize of 0 or less means no limit, so the buffer is never full. With size 10
        // and max 10 it is full; with max 0 it never is.
        return maxBufferSize > 0 && eventBufferSize >= maxBufferSize;
    }
}
