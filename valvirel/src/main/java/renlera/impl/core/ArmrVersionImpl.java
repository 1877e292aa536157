/*
 * Represents a language version as major and minor numbers, with constants for the known versions
 * from 1.4 to 2.8. Versions order by major first and minor second. The text form major.minor is
 * what asConstant wraps as a constant.
 */
package renlera.impl.core;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.core.ArmrVersion;

/**
 * An ARMR language version; versions with the same major and minor numbers are equal.
 */
public final class ArmrVersionImpl implements ArmrVersion {

    public static final ArmrVersionImpl v1_4 = new ArmrVersionImpl(1, 4);
    public static final ArmrVersionImpl v1_5 = new ArmrVersionImpl(1, 5);
    public static final ArmrVersionImpl v1_6 = new ArmrVersionImpl(1, 6);
    public static final ArmrVersionImpl v2_0 = new ArmrVersionImpl(2, 0);
    public static final ArmrVersionImpl v2_1 = new ArmrVersionImpl(2, 1);
    public static final ArmrVersionImpl v2_2 = new ArmrVersionImpl(2, 2);
    public static final ArmrVersionImpl v2_3 = new ArmrVersionImpl(2, 3);
    public static final ArmrVersionImpl v2_4 = new ArmrVersionImpl(2, 4);
    public static final ArmrVersionImpl v2_5 = new ArmrVersionImpl(2, 5);
    public static final ArmrVersionImpl v2_6 = new ArmrVersionImpl(2, 6);
    public static final ArmrVersionImpl v2_7 = new ArmrVersionImpl(2, 7);
    public static final ArmrVersionImpl v2_8 = new ArmrVersionImpl(2, 8);

    private final int major;
    private final int minor;

    public ArmrVersionImpl(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    @Override
    public ArmrBoolean greaterOrEqualThan(ArmrVersion other) {
        // The other version must be an ArmrVersionImpl, or the cast throws ClassCastException.
        ArmrVersionImpl that = (ArmrVersionImpl) other;
        // Major decides first: 2.0 against 1.6 is TRUE since 2 > 1. On equal majors minor decides,
        // so 2.3 against 2.5 is FALSE and 2.5 against 2.5 is TRUE.
        return ArmrBoolean.valueOf(major > that.major || (major == that.major && minor >= that.minor));
    }

    @Override
    public ArmrBoolean isWithinRange(ArmrVersion lowest, ArmrVersion highest) {
        // Both ends are inclusive: 2.3 lies within 2.0 to 2.8, and so does 2.8 itself. If lowest
        // is above highest, no version matches.
        return ArmrBoolean.valueOf(greaterOrEqualThan(lowest) == ArmrBoolean.TRUE
                && highest.greaterOrEqualThan(this) == ArmrBoolean.TRUE);
    }

    @Override
    public ArmrConstant asConstant() {
        return new ArmrConstantImpl(toString());
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ArmrVersionImpl)) {
            return false;
        }
        ArmrVersionImpl that = (ArmrVersionImpl) obj;
        return major == that.major && minor == that.minor;
    }

    @Override
    public int hashCode() {
        // Consistent with equals; for example, 2.3 hashes to 31*2+3 = 65.
        return 31 * major + minor;
    }

    @Override
    public String toString() {
        return major + "." + minor;
    }
}
