package valvirel.core.logging;

import renlera.api.core.ArmrRule;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.jaf.BaseRule;

/**
 * One limiter can be used by multiple threads, thus is thread-safe.
 * It is desirable to place one limiter on one resource. For example - rule limiter should be
 * used by all rule executions regardless of from what thread that rule is being executed
 */
public abstract class CefEventLimiter {

    private static final ArmrLogger ARMR_LOGGER = new ArmrLogger();
    private static final CefEventLimiter
            NO_LIMITS = new CefEventLimiter(ARMR_LOGGER) {
        @Override
        public boolean isAboveLimit() {
            return false;
        }

        @Override
        protected void generateThreasholdReachedEvent() {
        }
    };


    /**
     * @param armrLogger armrLogger to be used for generating threshold reach events
     * @param baseRule   rule to be limited
     * @return event limiter to be used for the given resource
     */
    public static CefEventLimiter makeInstance(ArmrLogger armrLogger, BaseRule baseRule) {
        if (CefEventLimits.areLimitsSet()) {
            return new CefEventLimiterForRule(armrLogger, baseRule);
        } else {
            return NO_LIMITS;
        }
    }

    static CefEventLimiter makeInstance(ArmrLogger armrLogger, ArmrRule armrRule) {
        if (CefEventLimits.areLimitsSet()) {
            return new CefEventLimiterForArmrRule(armrLogger, armrRule);
        } else {
            return NO_LIMITS;
        }
    }


    protected ArmrLogger armrLogger;
    /**
     * The counter restarts after every window, so each window allows MAX_EVENTS_PER_RULE events
     * before blocking.
     */
    private volatile int counter = 0;
    /**
     * Starts in the past so the first call is never blocked.
     */
    private volatile long limitTimeMillis = System.currentTimeMillis() - 1;
    /**
     * Start of the current counting window.
     */
    private volatile long windowStartMillis = System.currentTimeMillis();

    /**
     * @param armrLogger armrLogger to be used for generating threshold reach events
     */
    protected CefEventLimiter(ArmrLogger armrLogger) {
        this.armrLogger = armrLogger;
    }

    public boolean isAboveLimit() {
        long currentTimeMillis = System.currentTimeMillis();

        synchronized (this) {
            // While blocked, calls are rejected without counting.
            if (currentTimeMillis < limitTimeMillis) {
                return true;
            }

            if (currentTimeMillis - windowStartMillis >= 1000L * CefEventLimits.MAX_EVENTS_DELAY) {
                windowStartMillis = currentTimeMillis;
                counter = 0;
            }

            ++counter;
            // With a maximum of 3, the fourth event trips the limit and blocks for
            // MAX_EVENTS_DELAY seconds.
            if (counter > CefEventLimits.MAX_EVENTS_PER_RULE) {
                setNextTimeMillisLimit(currentTimeMillis);
                counter = 0;
                // Called while holding the lock, so it runs once per window.
                generateThreasholdReachedEvent();
                return true;
            }
        }

        return false;
    }

    private void setNextTimeMillisLimit(long currentTimeMillis) {
        // The delay flag is in seconds; for example 60 adds 60000 ms.
        limitTimeMillis = currentTimeMillis + 1000 * CefEventLimits.MAX_EVENTS_DELAY;
    }

    /**
     * this will only be called when limit is reached
     */
    protected abstract void generateThreasholdReachedEvent();

    /**
     * method for event generation, subclasses may only invoke the method, but are disallowed to implement ot override
     *
     * @param armrRule
     */
    protected static void generateThreshodlReachedEvent(ArmrRule armrRule) {
        // Passes false so the threshold event itself is not held back by the limit.
        CefEvent cefEvent = new CefEvent(armrRule, CefEventType.LINK_RULE, CefSeverity.LOW, false);
        ArmrLogger.outcomeSuccess(cefEvent);
        cefEvent.addExtension("msg", CefEventLimits.THRESHOLD_REACHED_MESSAGE);
        cefEvent.commit();

    }

}
