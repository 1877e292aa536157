package valvirel.core.logging;

import renlera.api.core.ArmrRule;

import java.util.concurrent.ConcurrentHashMap;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.config.Flag;

/**
 * This class contains the event limiters for rules.
 */
public final class CefEventLimits {

    protected static final int MAX_EVENTS_PER_RULE = Flag.getInteger("oceanic.MaxEventsPerRule");
    protected static final int MAX_EVENTS_DELAY = Flag.getInteger("oceanic.MaxEventsDelay");

    /**
     * Built once from the flag values, so the message matches the limits in force.
     */
    static final String THRESHOLD_REACHED_MESSAGE = new StringBuilder().
            append("Events count reached ").append(MAX_EVENTS_PER_RULE).append(" threshold. ").
            append("Events delivery will resume after ").append(MAX_EVENTS_DELAY).append(" seconds.").
            toString();
    /**
     * Limiting applies only when the user sets both flags; otherwise every query reports below
     * limit.
     */
    private static final boolean ARE_LIMITS_SET = Flag.isSpecifiedByUser("oceanic.MaxEventsPerRule")
            && Flag.isSpecifiedByUser("oceanic.MaxEventsDelay");
    private static final ArmrLogger ARMR_LOGGER = new ArmrLogger();
    /**
     * Holds one limiter per rule instance until clear is called for that rule.
     */
    private static final ConcurrentHashMap<ArmrRule, CefEventLimiter> ARMR_RULE_LIMITS = new ConcurrentHashMap<>();

    public static void clear(ArmrRule rule){
        if(ARE_LIMITS_SET && rule != null) {
            ARMR_RULE_LIMITS.remove(rule);
        }
    }

    public static boolean isAboveLimit(ArmrRule armrRule) {
        if (!ARE_LIMITS_SET) {
            return false;
        }

        CefEventLimiter limiter = ARMR_RULE_LIMITS.get(armrRule);
        if (limiter == null) {
            // The goal is to initialize the limiter only on the first call of this method passing that rule instance.
            synchronized (ARMR_RULE_LIMITS) {
                // The same method must be called here on every thread that is trying to enter here
                // in order to get the same limiter instance.
                ARMR_RULE_LIMITS.putIfAbsent(armrRule, CefEventLimiter.makeInstance(ARMR_LOGGER, armrRule));
                // Rereads the map so every thread uses whichever limiter was stored first, even if
                // its own was discarded.
                limiter = ARMR_RULE_LIMITS.get(armrRule);
            }
        }

        return limiter.isAboveLimit();
    }

    static boolean areLimitsSet() {
        return ARE_LIMITS_SET;
    }

}
