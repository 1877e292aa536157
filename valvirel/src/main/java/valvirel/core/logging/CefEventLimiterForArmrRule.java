/*
 * A limiter tied to one ArmrRule fixed at construction; when the counting in CefEventLimiter goes
 * over the limit, it commits the threshold-reached event for that rule.
 */
package valvirel.core.logging;

import renlera.api.core.ArmrRule;

import valvirel.core.armr.ArmrLogger;

class CefEventLimiterForArmrRule extends CefEventLimiter {

    private final ArmrRule armrRule;

    CefEventLimiterForArmrRule(ArmrLogger armrLogger, ArmrRule armrRule) {
        super(armrLogger);
        this.armrRule = armrRule;
    }

    @Override
    protected void generateThreasholdReachedEvent() {
        CefEventLimiter.generateThreshodlReachedEvent(armrRule);
    }
}
