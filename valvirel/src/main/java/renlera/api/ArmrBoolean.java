package renlera.api;

/**
 * The ARMR truth values. There are only the two instances, so they are compared with {@code ==}.
 */
public final class ArmrBoolean implements ArmrObject {

    public static final ArmrBoolean TRUE = new ArmrBoolean(true);
    public static final ArmrBoolean FALSE = new ArmrBoolean(false);

    private final boolean value;

    /**
     * Private so that TRUE and FALSE stay the only instances, which is what makes comparing with
     * == correct.
     */
    private ArmrBoolean(boolean value) {
        this.value = value;
    }

    /**
     * Returns the instance for the given Java boolean.
     */
    public static ArmrBoolean valueOf(boolean value) {
        return value ? TRUE : FALSE;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
