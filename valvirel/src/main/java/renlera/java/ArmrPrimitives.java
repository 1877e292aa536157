/*
 * Static helpers that convert ARMR values to Java values and build new ARMR values. Each factory
 * wraps its arguments in the matching core implementation class. The class is final and has a
 * private constructor, so it is never instantiated or extended.
 */
package renlera.java;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.core.ArmrVersion;
import renlera.impl.core.ArmrConstantImpl;
import renlera.impl.core.ArmrIntegerImpl;
import renlera.impl.core.ArmrListImpl;
import renlera.impl.core.ArmrNamedValueImpl;
import renlera.impl.core.ArmrStringImpl;
import renlera.impl.core.ArmrVersionImpl;

/**
 * Converts between Java values and ARMR values.
 */
public final class ArmrPrimitives {

    private ArmrPrimitives() {
    }

    /**
     * Compares by identity, so only the ArmrBoolean.TRUE instance gives true; any other value,
     * null included, gives false.
     */
    public static boolean toJavaBoolean(ArmrBoolean value) {
        return value == ArmrBoolean.TRUE;
    }

    /**
     * Accepts only ArmrIntegerImpl instances; any other ArmrInteger implementation fails the cast.
     */
    public static int toJavaInt(ArmrInteger value) {
        return ((ArmrIntegerImpl) value).intValue();
    }

    /**
     * Called with no arguments, this passes an empty array and builds a list with no entries.
     */
    public static ArmrList newArmrList(ArmrObject... entries) {
        return new ArmrListImpl(entries);
    }

    public static ArmrString newArmrString(String value) {
        return new ArmrStringImpl(value);
    }

    public static ArmrInteger newArmrInteger(int value) {
        return new ArmrIntegerImpl(value);
    }

    public static ArmrVersion newArmrVersion(int major, int minor) {
        return new ArmrVersionImpl(major, minor);
    }

    public static ArmrNamedValue newArmrNamedValue(ArmrConstant name, ArmrObject value) {
        return new ArmrNamedValueImpl(name, value);
    }

    public static ArmrConstant newArmrConstant(String text) {
        return new ArmrConstantImpl(text);
    }
}
