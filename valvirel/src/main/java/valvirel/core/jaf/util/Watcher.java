package valvirel.core.jaf.util;

import java.io.File;
import java.util.Set;

import valvirel.core.config.Flag;

/**
 * Watches for changes on a file with a polling strategy.
 *
 */
public abstract class Watcher implements Runnable {
	/**
	 * The flag is in seconds, read once at class load; for example, a value of 5 gives a 5000 ms
	 * interval.
	 */
	public static final long DEFAULT_SLEEP_TIME_MS = 1000 * Flag.getInteger("oceanic.rules.autoreload.interval");
	private final long sleepTime;
	private final Set<FileEventListener> listeners;

	private Thread watcherThread;

	protected Watcher(final long sleepTime, final Set<FileEventListener> listeners) {
		this.sleepTime = sleepTime;
		this.listeners = listeners;
	}

	/** Starts watching for file changes, if not already watching. **/
	public void startWatching() {
		if (watcherThread != null) {
			// already watching
			return;
		}
		watcherThread = new Thread(this);
		// Daemon, so a running watcher does not keep the JVM alive.
		watcherThread.setDaemon(true);
		watcherThread.start();
	}

	/** Stops watching for file changes, if not already stopped. **/
	public void stopWatching() {
		if (watcherThread == null) {
			// already stopped
			return;
		}
		// Wakes the sleep in run so the loop returns; an interrupt during a check still ends it,
		// because the next sleep throws at once.
		watcherThread.interrupt();
		try {
			watcherThread.join();
		} catch (final InterruptedException ex) {
			// ignore
		}
		watcherThread = null;
	}

	@Override
	public final void run() {

		while (true) {
			try {
				// Sleeps before the first check, so changes are seen only after one full interval.
				Thread.sleep(sleepTime);
			} catch (final InterruptedException e) {
				// Exit the thread
				return;
			}

			checkForFileEvents();
		}
	}

	protected abstract void checkForFileEvents();

	protected final void fireEvent(final File fileWithEvent, final WatchedFileEvent event) {
		for (final FileEventListener listener : listeners) {
			listener.fileChanged(fileWithEvent, event);
		}
	}
}
