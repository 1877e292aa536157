package obnonex.controller;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Runs a controller job periodically on its own daemon thread, so the jobs never keep the application
 * alive.
 */
abstract class ControllerDaemon {

    /**
     * Volatile so a value set on another thread is seen by the next scheduleTask call. Tasks
     * already scheduled keep the interval they started with.
     */
    protected volatile PollInterval pollInterval = PollInterval.DEFAULT;

    protected final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        public Thread newThread(Runnable runnable) {
            final Thread thread = new Thread(runnable, "AAMS Agent " + ControllerDaemon.this.getClass().getSimpleName());
            thread.setDaemon(true);
            return thread;
        }
    });

    public void start(final Runnable job) {
        scheduleTask(job);
    }

    /**
     * Runs the job first after one poll interval, then again one poll interval after each run ends.
     */
    protected void scheduleTask(final Runnable job) {
        // If the job throws, the executor suppresses every later run, so a job must catch its own
        // failures to keep polling.
        executor.scheduleWithFixedDelay(job, pollInterval.getInterval(), pollInterval.getInterval(), TimeUnit.SECONDS);
    }

    public void shutdown() {
        // Cancels later runs but lets a running job finish. Calling start after this throws
        // RejectedExecutionException.
        executor.shutdown();
    }
}
