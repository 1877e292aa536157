package valvirel.core.jaf.deserial;

import valvirel.core.config.BuildInfo;
import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;

/**
 * Access controller for DeSerial Security.
 */
public final class DeserialAccessController {

    private static final boolean DEBUG_BUILD = BuildInfo.isDebugBuild();

    /** The sleep duration in milliseconds below which sleeping is allowed. */
    private static final long MAX_SLEEP_MILLIS = 2500;

    /**
     * The maximum number of bytes that can be read using the {@code ObjectInputStream#read()} method.
     * This limit is set using the {@code DeserialMaxRead} flag;
     */
    private static long MAX_BYTES = 16777216; // 16 MB is the limit set by default, this can be overriden
    private static final long MAX_BYTES_DEFAULT = MAX_BYTES;

    /** The maximum number of times that the {@code Object#hashCode()} method can be invoked. */
    private static final int MAX_INVOCATIONS = 100000;

    static {
        // The flag -1 means Integer.MAX_VALUE; any other value is used as given, including 0 or
        // other negatives. Those make every positive byte count exceed the limit.
        Integer bytesMaxValue = Flag.getInteger("oceanic.DeserialMaxRead");
        if (bytesMaxValue != null) {
            if (bytesMaxValue.intValue() == -1) {
                // -1 lifts the read limit to the max integer value.
                MAX_BYTES = Integer.MAX_VALUE;
            } else {
                MAX_BYTES = bytesMaxValue.intValue();
            }
        } else {
            MAX_BYTES = MAX_BYTES_DEFAULT;
        }

        if (DEBUG_BUILD) VMLog.debug(LogCategory.DESERIAL, "MAX_BYTES=" + MAX_BYTES);
    }


    /**
     * Returns {@code true} if sleeping of {@code sleepMillis} milliseconds is permitted by the system,
     * otherwise, returns {@code false} and this means a transgression and an attack has been found.
     *
     * @param sleepMillis the amount of milliseconds to sleep.
     *
     * @return {@code true} if sleeping of {@code sleepMillis} milliseconds is permitted by the system.
     */
    public static boolean isSleepAllowed(long sleepMillis) {
        // The bound is strict, so a sleep of exactly 2500 ms is refused.
        return sleepMillis < MAX_SLEEP_MILLIS;
    }

    /**
     * Returns {@code true} if calling the {@code java.lang.Object#hashCode()} method is permitted.
     *
     * @param numInvocations the number of times the {@code java.lang.Object#hashCode()} method has been invoked.
     *
     * @return {@code true} if calling {@code Object#hashCode()} is permitted (according to security policy),
     *          or {@code false} otherwise.
     */
    static boolean isMethodInvocationAllowed(int numInvocations) {
        // The bound is inclusive, so the 100000th counted invocation is still allowed.
        return numInvocations <= MAX_INVOCATIONS;
    }

    static int getMaxInvocationsLimit() {
        return MAX_INVOCATIONS;
    }


    /**
     * Checks whether the maximum number of bytes that can be read using the
     * {@code java.io.ObjectInputStream} has been exceeded.
     *
     * @param numBytes the number of bytes read so far by the {@code ObjectInputStream}.
     *
     * @return {@code true} if the number of bytes read exceeds the limit,
     *          or {@code false} otherwise.
     */
    public static boolean hasMaximumBytesReadReached(long numBytes) {
        // The bound is strict; reading exactly MAX_BYTES bytes does not trip the limit.
        return numBytes > MAX_BYTES;
    }

    static long getMaxBytesLimit() {
        return MAX_BYTES;
    }

}
