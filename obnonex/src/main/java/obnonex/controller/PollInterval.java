/*
 * Poll delays in seconds, with shared five-second, 15-second and one-hour values and a private
 * negative NEVER value.
 */
package obnonex.controller;

public final class PollInterval {
    static final int RETRY_INTERVAL_DURING_REGISTRATION_MS = 10000;
    static final int DEFAULT_IN_SECONDS = 15;
    static final int ONE_HOUR_IN_SECONDS = 3600;
    public static final PollInterval EVERY_FIVE_SECONDS = new PollInterval(5);
    static final PollInterval DEFAULT = new PollInterval(DEFAULT_IN_SECONDS);
    static final PollInterval EVERY_HOUR = new PollInterval(ONE_HOUR_IN_SECONDS);
    private static final PollInterval NEVER = new PollInterval(-1);

    private final long pollIntervalInSeconds;

    static PollInterval valueOf(long pollIntervalInSeconds) {
        // For example, -5 gives NEVER and 7200 gives EVERY_HOUR, while 0 gives a zero interval
        // that shouldScheduleAgain rejects just as it rejects NEVER.
        if (pollIntervalInSeconds < 0) {
            return NEVER;
        } else if (pollIntervalInSeconds > ONE_HOUR_IN_SECONDS) {
            return EVERY_HOUR;
        } else {
            return new PollInterval(pollIntervalInSeconds);
        }
    }

    private PollInterval(long newPollIntervalInSeconds) {
        pollIntervalInSeconds = newPollIntervalInSeconds;
    }

    public long getInterval() {
        return pollIntervalInSeconds;
    }

    boolean shouldScheduleAgain() {
        return pollIntervalInSeconds > 0;
    }

}
