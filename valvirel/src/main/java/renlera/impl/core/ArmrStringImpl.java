/*
 * Immutable wrapper of a Java string, equal to any other ArmrStringImpl with the same characters.
 */
package renlera.impl.core;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrString;

public final class ArmrStringImpl implements ArmrString {

    private final String value;

    public ArmrStringImpl(String value) {
        this.value = value;
    }

    @Override
    public ArmrBoolean isEmpty() {
        // An empty string gives TRUE; the validators use this to reject empty names and empty list
        // entries.
        return ArmrBoolean.valueOf(value.isEmpty());
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ArmrStringImpl && value.equals(((ArmrStringImpl) obj).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
