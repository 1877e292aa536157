package renlera.api;

import renlera.api.core.ArmrObjectIterator;
import renlera.java.ArmrPrimitives;

/**
 * An ordered list of ARMR values, written {@code [a, b]}. A dictionary {@code {k: v}} is a list of
 * {@link ArmrNamedValue}s. Lists with equal entries in the same order are equal.
 */
public interface ArmrList extends ArmrObject {

    /**
     * One instance shared by every user of the interface, built when the interface loads.
     */
    ArmrList EMPTY = ArmrPrimitives.newArmrList();

    ArmrBoolean contains(ArmrObject object);

    ArmrObjectIterator getObjectIterator();

    ArmrBoolean isEmpty();

    ArmrInteger size();
}
