package valvirel.core.jaf.util;

import java.io.File;
import java.util.EventListener;

/**
 * Listens to notifications mentioning a file status change.
 *
 */
public interface FileEventListener extends EventListener
{

    /**
     * Called on the polling thread; a slow listener delays later listeners and the next poll.
     */
    void fileChanged(final File file, final WatchedFileEvent event);
}
