/*
 * A limiter for a BaseRule whose ArmrRule is fetched only when the limit is exceeded, so the
 * threshold-reached event names the actionable rule the BaseRule returns at that moment.
 */
package valvirel.core.logging;

import renlera.api.core.ArmrRule;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.jaf.BaseRule;

class CefEventLimiterForRule extends CefEventLimiter {

    private final BaseRule baseRule;

    CefEventLimiterForRule(ArmrLogger armrLogger, BaseRule baseRule) {
        super(armrLogger);
        this.baseRule = baseRule;
    }

    @Override
    protected void generateThreasholdReachedEvent() {
        ArmrRule armrRule = baseRule.getArmrActionableRule();
        CefEventLimiter.generateThreshodlReachedEvent(armrRule);
    }
}
