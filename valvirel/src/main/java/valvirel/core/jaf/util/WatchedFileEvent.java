package valvirel.core.jaf.util;

/**
 * Events that can be fired when watching a file for changes.
 *
 */
public enum WatchedFileEvent
{

    /**
     * Each watcher delivers at most one of these per poll.
     */
    CREATED, DELETED, MODIFIED;
}
