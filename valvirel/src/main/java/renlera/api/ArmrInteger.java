package renlera.api;

/**
 * An integer of the ARMR language; toString() gives its decimal form. Integers with the same value
 * are equal.
 */
public interface ArmrInteger extends ArmrObject {
    /**
     * Returns an ARMR truth value; test it against ArmrBoolean.TRUE with ==.
     */
    ArmrBoolean isGreaterThan(ArmrInteger other);
}
