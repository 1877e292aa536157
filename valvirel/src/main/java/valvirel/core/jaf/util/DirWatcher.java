package valvirel.core.jaf.util;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import valvirel.core.jaf.RulesDir;

/**
 * Watches a directory for changes.
 *
 */
public class DirWatcher extends Watcher
{

    /**
     * Returned instead of null so callers can always iterate the listing.
     */
    private static final File[] NO_FILES = new File[]{};
    public static final FileFilter VALID_ARMR_FILES_FILTER =
            new FileFilter()
            {
                @Override
                public boolean accept(final File file)
                {
                    return RulesDir.isValidArmrFile(file);
                }
            };
    private final File dir;
    private final FileFilter fileFilter;
    // Stores information about currently watched files
    // Keys are files, values are the time files were last modified
    private final Map<File, Long> watchedFilesLastModified = new HashMap<File, Long>();

    /**
     * Builds a new dir watcher
     */
    public DirWatcher(final Set<FileEventListener> listeners, final File dir, final FileFilter fileFilter)
    {
        this(DEFAULT_SLEEP_TIME_MS, listeners, dir, fileFilter);
    }

    protected DirWatcher(final long sleepTime, final Set<FileEventListener> listeners, final File dir, final FileFilter fileFilter)
    {
        super(sleepTime, listeners);

        // Only null is rejected; a path that is not yet a directory is accepted and yields no
        // files until it becomes one.
        if (dir == null) {
            throw new IllegalArgumentException("DirWatcher can only watch a directory");
        } else {
            this.dir = dir;
        }

        if (fileFilter == null) {
            throw new NullPointerException("fileFilter can not be null");
        }
        this.fileFilter = fileFilter;

        // Snapshot of files present at construction, so they are not reported as CREATED on the
        // first check.
        for (File file : getExistingFileEntriesFromDir()) {
            // Files last modified date is in milliseconds
            final long lastModified = file.lastModified();
            watchedFilesLastModified.put(file, lastModified);
        }
    }

    @Override
    protected void checkForFileEvents()
    {
        File fileWithEvent = null;
        WatchedFileEvent event = null;

        // Fetch existing files from the directory
        final File[] existingFilesInDir = getExistingFileEntriesFromDir();

        // Look for deleted files
        // Files are deleted if they were watched but are not anymore in current directory
        {
            // Copied so that removing entries does not also drop them from the map through the
            // live key-set view.
            final Set<File> deletedFiles = new HashSet<File>(watchedFilesLastModified.keySet());
            // Files still listed are dropped, leaving only those that vanished since the last
            // check.
            deletedFiles.removeAll(Arrays.asList(existingFilesInDir));

            // Every deleted file stops being tracked, but only the last one assigned here can
            // reach listeners.
            for (File file : deletedFiles) {
                fileWithEvent = file;
                event = WatchedFileEvent.DELETED;
                // Stop considering the file
                watchedFilesLastModified.remove(file);
            }
        }

        // Look for created and modified files
        for (File existingFile : existingFilesInDir) {
            if (watchedFilesLastModified.containsKey(existingFile)) {
                // The file is watched
                // Get its modification time from the file system
                final long fileLastModified = existingFile.lastModified();

                // Get its latest modification time we know
                final long previousLastModified = watchedFilesLastModified.get(existingFile);

                // Any difference, earlier or later, counts as a modification.
                if (previousLastModified != fileLastModified) {
                    fileWithEvent = existingFile;
                    event = WatchedFileEvent.MODIFIED;
                    // Update last modification time
                    watchedFilesLastModified.put(existingFile, fileLastModified);
                }

            } else {
                // Files are considered created if appearing during runtime in watched dir
                fileWithEvent = existingFile;
                event = WatchedFileEvent.CREATED;
                
                // Get last modified time from file and not current time millis because they may differ
                // and it would trigger a (useless) modification event at next events check 
                watchedFilesLastModified.put(existingFile, existingFile.lastModified());
            }
        }

        // Only one event is fired: the last one detected here
        if (fileWithEvent != null) {
            fireEvent(fileWithEvent, event);
        }
    }

    /**
     * Fetches files from the watched directory that match the filter
     *
     * @return file entries in the directory or {@link #NO_FILES} if the directory does not exist
     */
    private File[] getExistingFileEntriesFromDir()
    {
        // A missing directory looks empty, so every tracked file is untracked as deleted and a
        // single DELETED event fires.
        if (!dir.exists() || !dir.isDirectory()) {
            return NO_FILES;
        } else {
            // listFiles returns null on an I/O error, which is treated like an empty directory
            // with the same deletion effect.
            final File[] fileEntries = dir.listFiles(fileFilter);

            if (fileEntries != null) {
                return fileEntries;
            } else {
                return NO_FILES;
            }
        }
    }
}
