/*
 * Value object for an undetermined sanitization result holding a single safe flag. Logging is
 * always reported as on, and toString renders the flag as the safe or unsafe keyword. Equality and
 * hashing use only the flag, with the hash computed once at construction.
 */
package renlera.impl.sanitization;

import renlera.api.ArmrBoolean;
import renlera.api.constants.ArmrSanitizationConstants;
import renlera.api.sanitization.ArmrUndetermined;
import renlera.java.ArmrPrimitives;

import valvirel.core.utils.ObjectsUtils;

/**
 * The default {@code ArmrUndeterminedImpl} prior to v2.8, which does NOT contain a {@code Logging} declaration.
 * <p></p>
 * See {@code ArmrUndeterminedImpl2_8} for the {@code Logging} declaration implementation.
 */
public class ArmrUndeterminedImpl
        implements      ArmrUndetermined
{
    protected final ArmrBoolean isSafe;
    /**
     * Cached hash. It is not final so the 2.8 subclass can overwrite it to include its logging
     * flag.
     */
    protected       int         hashCode;

    public ArmrUndeterminedImpl(ArmrBoolean isSafe)
    {
        this.isSafe = isSafe;
        this.hashCode   = ObjectsUtils.hash(this.isSafe);
    }

    @Override
    public ArmrBoolean isSafe()
    {
        return isSafe;
    }

    @Override
    public ArmrBoolean shouldLog()
    {
        // With no logging flag stored, this always reports TRUE.
        return ArmrBoolean.TRUE;
    }

    @Override
    public String toString()
    {
        return "\t" +ArmrSanitizationConstants.UNDETERMINED_KEY +
               '(' +
               ArmrSanitizationConstants.VALUES_KEY +
               ": " +
               isSafeToString() +
               ")" +
               LINE_SEPARATOR;
    }

    protected String isSafeToString()
    {
        return ArmrPrimitives.toJavaBoolean(isSafe) ? ArmrSanitizationConstants.SAFE_KEY.toString() : ArmrSanitizationConstants.UNSAFE_KEY.toString();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) return true;
        // instanceof also accepts subclasses, so when this object is the receiver, a 2.8 instance
        // with the same safe flag compares equal.
        if (!(obj instanceof ArmrUndeterminedImpl)) return false;

        ArmrUndeterminedImpl that = (ArmrUndeterminedImpl) obj;

        return isSafe.equals(that.isSafe);
    }

    @Override
    public int hashCode()
    {
        return hashCode;
    }
}
