package renlera.api.socket;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;

/**
 * Represent the object stored under {@code address} parameter on {@code sock} objects
 *
 */
public interface ArmrAddress extends ArmrObject {
    /**
     * Call hasHostname before getHostname, and hasIpAddress before getIpAddress, since an address
     * may carry either value.
     */
    ArmrBoolean hasHostname();
    ArmrString getHostname();
    ArmrBoolean hasIpAddress();
    ArmrString getIpAddress();
}
