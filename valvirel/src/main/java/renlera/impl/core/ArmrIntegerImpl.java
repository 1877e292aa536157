/*
 * Immutable int wrapper whose equality, hash and text all come from its single value.
 */
package renlera.impl.core;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrInteger;

public final class ArmrIntegerImpl implements ArmrInteger {

    private final int value;

    public ArmrIntegerImpl(int value) {
        this.value = value;
    }

    public int intValue() {
        return value;
    }

    @Override
    public ArmrBoolean isGreaterThan(ArmrInteger other) {
        // The other integer must be an ArmrIntegerImpl, or the cast throws ClassCastException. For
        // example, 5 against 3 gives TRUE and 3 against 3 gives FALSE.
        return ArmrBoolean.valueOf(value > ((ArmrIntegerImpl) other).value);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ArmrIntegerImpl && value == ((ArmrIntegerImpl) obj).value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return Integer.toString(value);
    }
}
