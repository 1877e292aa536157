package renlera.impl.interpreter;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.core.ArmrObjectIterator;

/**
 * Lookups in the values the visitor puts into its symbol tables.
 */
public final class ArmrInterpreterUtils {

    private ArmrInterpreterUtils() {
    }

    /**
     * Returns the value of the first {@code key: value} entry of a list, or null when the list
     * has none (or the object is no list).
     */
    public static ArmrObject findArmrNamedValue(ArmrConstant key, ArmrObject listOrValue) {
        if (!(listOrValue instanceof ArmrList)) {
            return null;
        }
        for (ArmrObjectIterator it = ((ArmrList) listOrValue).getObjectIterator(); it.hasNext() == ArmrBoolean.TRUE; ) {
            ArmrObject entry = it.next();
            if (entry instanceof ArmrNamedValue && ((ArmrNamedValue) entry).getName().equals(key)) {
                return ((ArmrNamedValue) entry).getArmrObject();
            }
        }
        return null;
    }

    /**
     * Returns the object itself when it is a string, else the first string of a list, else null.
     */
    public static ArmrString findFirstArmrString(ArmrObject listOrValue) {
        if (listOrValue instanceof ArmrString) {
            return (ArmrString) listOrValue;
        }
        if (listOrValue instanceof ArmrList) {
            for (ArmrObjectIterator it = ((ArmrList) listOrValue).getObjectIterator(); it.hasNext() == ArmrBoolean.TRUE; ) {
                ArmrObject entry = it.next();
                if (entry instanceof ArmrString) {
                    return (ArmrString) entry;
                }
            }
        }
        return null;
    }

    /**
     * Returns the object itself when it is an integer, else the first integer of a list, else null.
     */
    public static ArmrInteger findFirstArmrInteger(ArmrObject listOrValue) {
        if (listOrValue instanceof ArmrInteger) {
            return (ArmrInteger) listOrValue;
        }
        if (listOrValue instanceof ArmrList) {
            for (ArmrObjectIterator it = ((ArmrList) listOrValue).getObjectIterator(); it.hasNext() == ArmrBoolean.TRUE; ) {
                ArmrObject entry = it.next();
                if (entry instanceof ArmrInteger) {
                    return (ArmrInteger) entry;
                }
            }
        }
        return null;
    }
}
