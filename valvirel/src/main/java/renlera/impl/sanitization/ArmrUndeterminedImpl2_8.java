/*
 * Undetermined sanitization result that adds a logging flag to the inherited safe flag. toString
 * appends the logging setting as on or off, and equality and the cached hash cover both flags.
 */
package renlera.impl.sanitization;

import renlera.api.ArmrBoolean;
import renlera.api.constants.ArmrSanitizationConstants;
import renlera.java.ArmrPrimitives;

import valvirel.core.utils.ObjectsUtils;

/**
 * {@code ArmrUndeterminedImpl} that also carries a {@code Logging} declaration.
 */
public class ArmrUndeterminedImpl2_8
        extends ArmrUndeterminedImpl
{
    private final ArmrBoolean shouldLog;

    public ArmrUndeterminedImpl2_8(ArmrBoolean isSafe, ArmrBoolean shouldLog)
    {
        super(isSafe);
        this.shouldLog = shouldLog;
        // Overwrites the hash the parent constructor cached from the safe flag alone. The
        // inherited hashCode() therefore reflects both fields.
        this.hashCode   = ObjectsUtils.hash(this.isSafe, this.shouldLog);
    }


    @Override
    public ArmrBoolean shouldLog()
    {
        return shouldLog;
    }

    @Override
    public String toString()
    {
        return "\t" +ArmrSanitizationConstants.UNDETERMINED_KEY +
                '(' +
                ArmrSanitizationConstants.VALUES_KEY +
                ": " +
                isSafeToString() +
                ", " +
                ArmrSanitizationConstants.LOGGING_KEY +
                ": " +
                shouldLogToString() +
                ")" +
                LINE_SEPARATOR;
    }

    protected String shouldLogToString()
    {
        return ArmrPrimitives.toJavaBoolean(shouldLog) ? ArmrSanitizationConstants.ON_KEY.toString() : ArmrSanitizationConstants.OFF_KEY.toString();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) return true;
        // Requires the 2.8 type, so a plain ArmrUndeterminedImpl is never equal to this object,
        // even when the safe flags match.
        if (!(obj instanceof ArmrUndeterminedImpl2_8)) return false;

        ArmrUndeterminedImpl2_8 that = (ArmrUndeterminedImpl2_8) obj;

        return isSafe.equals(that.isSafe) &&
                shouldLog.equals(that.shouldLog);
    }
}
