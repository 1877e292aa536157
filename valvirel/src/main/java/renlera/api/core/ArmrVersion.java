package renlera.api.core;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;

/**
 * An ARMR language version, {@code major.minor}.
 */
public interface ArmrVersion extends ArmrObject {
    ArmrBoolean greaterOrEqualThan(ArmrVersion other);

    /**
     * Both bounds are inclusive.
     */
    ArmrBoolean isWithinRange(ArmrVersion lowest, ArmrVersion highest);

    /**
     * Gives the major.minor text as a bare word, e.g. 2.6.
     */
    ArmrConstant asConstant();
}
