/*
 * Stores the entries in an array fixed at construction and answers membership, emptiness, size and
 * iteration from it. Equality and hash follow the entries in order.
 */
package renlera.impl.core;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrObjectIterator;

import java.util.Arrays;

/**
 * Immutable list; the array given to the constructor is copied.
 */
public final class ArmrListImpl implements ArmrList {

    private final ArmrObject[] entries;

    public ArmrListImpl(ArmrObject[] entries) {
        // clone copies only the array, so later writes to the caller's array do not show here. The
        // entry objects themselves are shared.
        this.entries = entries.clone();
    }

    @Override
    public ArmrBoolean contains(ArmrObject object) {
        for (ArmrObject entry : entries) {
            // Null-aware: a null entry matches only a null argument; otherwise the entry's equals
            // decides.
            if (entry == null ? object == null : entry.equals(object)) {
                return ArmrBoolean.TRUE;
            }
        }
        return ArmrBoolean.FALSE;
    }

    @Override
    public ArmrObjectIterator getObjectIterator() {
        return new ArmrObjectIterator() {
            private int next;

            @Override
            public ArmrBoolean hasNext() {
                return ArmrBoolean.valueOf(next < entries.length);
            }

            @Override
            public ArmrObject next() {
                // Has no bounds check beyond the array's own, so calling next() after hasNext() is
                // FALSE throws ArrayIndexOutOfBoundsException.
                return entries[next++];
            }
        };
    }

    @Override
    public ArmrBoolean isEmpty() {
        return ArmrBoolean.valueOf(entries.length == 0);
    }

    @Override
    public ArmrInteger size() {
        return new ArmrIntegerImpl(entries.length);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ArmrListImpl && Arrays.equals(entries, ((ArmrListImpl) obj).entries);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(entries);
    }

    @Override
    public String toString() {
        return Arrays.toString(entries);
    }
}
