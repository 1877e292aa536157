/*
 * Carries a hook's return value in two fields. returnObject holds either a ValueInfo tag, for a
 * primitive or void, or the object itself. returnPrimitive holds the primitive's bits or, for an
 * object, OBJECT's ordinal. The set overloads write both fields. Each returnX accessor checks the
 * tag and throws unsupportedOperation on a mismatch, so a value must be read with the accessor for
 * the type it was set as.
 */
package valvirel.core.recompiler;

import drlvm.unsafe.Inaccessible;

import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.env.KeepClassMember;

/**
 * Object that carries the return value (or null) from a method hook, if it is executed and
 * if a return action was initiated by the developer.
 */
@Inaccessible
public class ReturnAction extends Action {
    private static final LogCategory LOG_CATEGORY = LogCategory.RECOMPILER;

    /**
     * Helper instance used before returning from a void method.
     */
    public static final ReturnAction RETURN_VOID = new ReturnAction();

    /**
     * Helper instance used before returning null.
     */
    public static final ReturnAction RETURN_NULL = new ReturnAction((Object) null);

    public static final ReturnAction RETURN_TRUE = new ReturnAction(true);
    public static final ReturnAction RETURN_FALSE = new ReturnAction(false);
    public static final ReturnAction RETURN_BYTE_0 = new ReturnAction((byte) 0);
    public static final ReturnAction RETURN_CHAR_0 = new ReturnAction((char) 0);
    public static final ReturnAction RETURN_SHORT_0 = new ReturnAction((short) 0);
    public static final ReturnAction RETURN_INT_0 = new ReturnAction(0);
    public static final ReturnAction RETURN_FLOAT_0 = new ReturnAction(0.0f);
    public static final ReturnAction RETURN_LONG_0 = new ReturnAction(0L);
    public static final ReturnAction RETURN_DOUBLE_0 = new ReturnAction(0.0);

    /**
     * Type tag for primitives and void, or the returned object itself, possibly null.
     */
    private Object returnObject;
    /**
     * Primitive bits widened to long; for objects and void, the ordinal of the matching ValueInfo
     * constant.
     */
    private long returnPrimitive;

    private ReturnAction() {
        returnObject = ValueInfo.VOID;
        returnPrimitive = ValueInfo.VOID.ordinal();
    }

    /**
     * Create a primitive boolean return value.
     */
    public ReturnAction(boolean value) {
        set(value);
    }

    /**
     * Create a primitive char return value.
     */
    public ReturnAction(char value) {
        set(value);
    }

    /**
     * Create a primitive byte return value.
     */
    public ReturnAction(byte value) {
        set(value);
    }

    /**
     * Create a primitive short return value.
     */
    public ReturnAction(short value) {
        set(value);
    }

    /**
     * Create a primitive int return value.
     */
    public ReturnAction(int value) {
        set(value);
    }

    /**
     * Create a primitive float return value.
     */
    public ReturnAction(float value) {
        set(value);
    }

    /**
     * Create a primitive long return value.
     */
    public ReturnAction(long value) {
        set(value);
    }

    /**
     * Create a primitive double return value.
     */
    public ReturnAction(double value) {
        set(value);
    }

    /**
     * Create an Object return value.
     */
    public ReturnAction(Object value) {
        set(value);
    }

    public void set(boolean value) {
        returnObject = ValueInfo.BOOLEAN;
        // true is stored as 1 and false as 0; returnBoolean tests for exactly 1.
        returnPrimitive = value ? 1 : 0;
    }

    public void set(char value) {
        returnObject = ValueInfo.CHAR;
        returnPrimitive = (int) value;
    }

    public void set(byte value) {
        returnObject = ValueInfo.BYTE;
        returnPrimitive = (int) value;
    }

    public void set(short value) {
        returnObject = ValueInfo.SHORT;
        returnPrimitive = (int) value;
    }

    public void set(int value) {
        returnObject = ValueInfo.INT;
        returnPrimitive = (int) value;
    }

    public void set(float value) {
        returnObject = ValueInfo.FLOAT;
        // Raw bits keep NaN payloads. -0.0f gives 0x80000000, sign-extended to 0xFFFFFFFF80000000;
        // returnFloat narrows to int first, so the upper bits never matter.
        returnPrimitive = Float.floatToRawIntBits(value);
    }

    public void set(long value) {
        returnObject = ValueInfo.LONG;
        returnPrimitive = value;
    }

    public void set(double value) {
        returnObject = ValueInfo.DOUBLE;
        returnPrimitive = Double.doubleToRawLongBits(value);
    }

    public void set(Object value) {
        // Rejects a value whose exact class is ValueInfo, because it would be read back as a
        // primitive tag rather than an object.
        if (value != null && value.getClass() == ValueInfo.class) {
            VMLog.warn(LOG_CATEGORY, "value.getClass()=" + value.getClass().getName());
            throw RecompilerError.unsupportedOperation("Cannot set ValueInfo object as return value for Object.");
        }

        returnObject = value;
        returnPrimitive = ValueInfo.OBJECT.ordinal();
    }

    /**
     * For a primitive this returns the ValueInfo tag, not the value; use the typed accessors to
     * read the value.
     */
    public Object value() {
        return returnObject;
    }

    @Override
    @KeepClassMember
    public boolean isReturn() {
        return true;
    }

    @Override
    @KeepClassMember
    public boolean returnBoolean() {
        if (returnObject == ValueInfo.BOOLEAN) {
            return returnPrimitive == 1;
        } else {
            throw RecompilerError.unsupportedOperation();
        }
    }

    @Override
    @KeepClassMember
    public byte returnByte() {
        if (returnObject == ValueInfo.BYTE) {
            return (byte) returnPrimitive;
        } else {
            throw RecompilerError.unsupportedOperation();
        }
    }

    @Override
    @KeepClassMember
    public short returnShort() {
        if (returnObject == ValueInfo.SHORT) {
            return (short) returnPrimitive;
        } else {
            throw RecompilerError.unsupportedOperation();
        }
    }

    @Override
    @KeepClassMember
    public char returnChar() {
        if (returnObject == ValueInfo.CHAR) {
            return (char) returnPrimitive;
        } else {
            throw RecompilerError.unsupportedOperation();
        }
    }

    @Override
    @KeepClassMember
    public int returnInt() {
        if (returnObject == ValueInfo.INT) {
            return (int) returnPrimitive;
        } else {
            throw RecompilerError.unsupportedOperation();
        }
    }

    @Override
    @KeepClassMember
    public float returnFloat() {
        if (returnObject == ValueInfo.FLOAT) {
            return Float.intBitsToFloat((int) returnPrimitive);
        } else {
            throw RecompilerError.unsupportedOperation();
        }
    }

    @Override
    @KeepClassMember
    public long returnLong() {
        if (returnObject == ValueInfo.LONG) {
            return returnPrimitive;
        } else {
            throw RecompilerError.unsupportedOperation();
        }
    }

    @Override
    @KeepClassMember
    public double returnDouble() {
        if (returnObject == ValueInfo.DOUBLE) {
            return Double.longBitsToDouble(returnPrimitive);
        } else {
            throw RecompilerError.unsupportedOperation();
        }
    }

    @Override
    @KeepClassMember
    public Object returnObject() {
        // The object check goes through returnPrimitive, so a long whose value equals OBJECT's
        // ordinal also passes. Its returnObject is then the LONG tag, which the next check
        // rejects.
        if (returnPrimitive == ValueInfo.OBJECT.ordinal()) {
            Object returnObject = this.returnObject;
            if (returnObject != null && returnObject.getClass() == ValueInfo.class) {
                throw RecompilerError.unsupportedOperation("returnObject is ValueInfo type, which is not allowed for Objects.");
            }
            return returnObject;
        } else {
            throw RecompilerError.unsupportedOperation();
        }
    }
}
