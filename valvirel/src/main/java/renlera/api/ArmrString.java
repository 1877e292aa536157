package renlera.api;

/**
 * A quoted string of the ARMR language; toString() gives its text without quotes. Strings with the
 * same text are equal.
 */
public interface ArmrString extends ArmrObject {
    /**
     * Returns an ArmrBoolean, so compare it with ArmrBoolean.TRUE using ==.
     */
    ArmrBoolean isEmpty();
}
