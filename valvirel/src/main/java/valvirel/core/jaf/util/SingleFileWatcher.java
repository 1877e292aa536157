package valvirel.core.jaf.util;

import java.io.File;
import java.util.Set;

/**
 * Watches changes on the different aspects of a file.
 *
 */
public class SingleFileWatcher extends Watcher
{

    /**
     * Marks the file as absent at the last check.
     */
    private static final long NEVER_MODIFIED = -1;
    private File watchedFile;
    private long lastModified = NEVER_MODIFIED;

    public SingleFileWatcher(final Set<FileEventListener> listeners, final File watchedFile)
    {
        this(DEFAULT_SLEEP_TIME_MS, listeners, watchedFile);
    }

    SingleFileWatcher(final long sleepTime, final Set<FileEventListener> listeners, final File watchedFile)
    {
        super(sleepTime, listeners);
        this.watchedFile = watchedFile;

        // Initially set file modification time if it exists
        if (this.watchedFile != null && this.watchedFile.exists()) {
            lastModified = this.watchedFile.lastModified();
        }
    }

    @Override
    public void checkForFileEvents()
    {
        WatchedFileEvent event = null;
        // Absent before and still absent matches no branch and fires nothing.
        if (lastModified != NEVER_MODIFIED && !watchedFile.exists()) {
            // file used to exist but don't exist anymore -> consider it has been deleted
            event = WatchedFileEvent.DELETED;
            // Update modification status variable to its initial state
            lastModified = NEVER_MODIFIED;
        } else if (lastModified == NEVER_MODIFIED && watchedFile.exists()) {
            // file never existed but now exists -> consider it has been created
            event = WatchedFileEvent.CREATED;
            // Initialize modification status variable
            lastModified = watchedFile.lastModified();
        } else if (lastModified != NEVER_MODIFIED && watchedFile.exists()) {
            // file existed and still exists -> consider it has been modified if modification timestamp
            // is different from what we know

            final long fileLastModified = watchedFile.lastModified();
            if (lastModified != fileLastModified) {
                event = WatchedFileEvent.MODIFIED;
                // Stored so the same change is reported only once.
                lastModified = fileLastModified;
            }
        }

        if (event != null) {
            fireEvent(watchedFile, event);
        }
    }
}
