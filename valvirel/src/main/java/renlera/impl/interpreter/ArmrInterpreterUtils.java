package renlera.impl.interpreter;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.core.ArmrObjectIterator;
import renlera.impl.core.InvalidArmrRuleException;

/**
 * Lookups in, and checks of, the values the visitor puts into its symbol tables.
 */
public final class ArmrInterpreterUtils {

    /**
     * Holds only static helpers and is never instantiated.
     */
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
        // hasNext() is compared by reference with ArmrBoolean.TRUE, so the loop ends on any other
        // value.
        for (ArmrObjectIterator it = ((ArmrList) listOrValue).getObjectIterator(); it.hasNext() == ArmrBoolean.TRUE; ) {
            ArmrObject entry = it.next();
            // Entries that are not named values are skipped. The first entry with the key wins, so
            // a later duplicate of the key is never seen.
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
        // Any entry of another type is skipped. A list with no string gives null, the same as a
        // non-list.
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

    /**
     * True for a list whose entries are all of the given type.
     */
    public static boolean isListOf(ArmrObject value, Class<? extends ArmrObject> type) {
        // An empty list passes, because no entry fails the type check.
        if (!(value instanceof ArmrList)) {
            return false;
        }
        for (ArmrObjectIterator it = ((ArmrList) value).getObjectIterator(); it.hasNext() == ArmrBoolean.TRUE; ) {
            if (!type.isInstance(it.next())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Validates an {@code on}/{@code off} value.
     */
    public static ArmrBoolean validateOnOff(ArmrConstant key, ArmrObject value) throws InvalidArmrRuleException {
        // The constants sit on the left of equals, so a null value falls through to the exception
        // instead of failing earlier.
        if (ArmrGeneralConstants.ON_KEY.equals(value)) {
            return ArmrBoolean.TRUE;
        }
        if (ArmrGeneralConstants.OFF_KEY.equals(value)) {
            return ArmrBoolean.FALSE;
        }
        // Example message: "rce" must be on or off, found "yes".
        throw new InvalidArmrRuleException("\"" + key + "\" must be " + ArmrGeneralConstants.ON_KEY + " or "
                + ArmrGeneralConstants.OFF_KEY + ", found \"" + value + "\"");
    }
}
