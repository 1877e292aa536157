/*
 * Static forwarders, each marked KeepClassMember, hand every call unchanged to the most recently
 * constructed subclass through the matching abstract Impl method. run takes a value and a long
 * member index, and allocFrame builds an Object from maxLocals and maxStack. The save, restore and
 * return families move values to and from a frame Object, with one method per JVM value kind plus
 * reference, and String added on the restore and return sides. The infer methods and isError also
 * forward as they are. No method checks that an instance exists, so a subclass must be constructed
 * before the first call.
 */
package valvirel.core.trampolines;

import valvirel.core.env.KeepClassMember;

public abstract class PatchTrampoline extends BootstrapTrampoline {
    protected PatchTrampoline() {
        // Each new instance overwrites the shared one, so the last subclass constructed receives
        // all calls; there is no first-wins check here.
        impl = this;
    }

    /// bootstrap part

    private static PatchTrampoline impl;

    /**
     * Declared to throw Throwable, so run passes any checked or unchecked failure of the
     * implementation straight to its caller without wrapping it.
     */
    protected abstract Object runImpl(Object value, long memberIndex) throws Throwable;

    @KeepClassMember
    public static Object run(Object value, long memberIndex) throws Throwable {
        return impl.runImpl(value, memberIndex);
    }

    /**
     * maxLocals and maxStack share their names with the JVM method attributes for local-variable
     * slots and operand-stack depth; what the returned Object holds is up to the implementation.
     */
    protected abstract Object allocFrameImpl(int maxLocals, int maxStack);

    @KeepClassMember
    public static Object allocFrame(int maxLocals, int maxStack) {
        return impl.allocFrameImpl(maxLocals, maxStack);
    }

    /**
     * Every save variant returns an Object rather than void, so the caller gets back whatever the
     * implementation hands over after storing the value at slotIndex.
     */
    protected abstract Object saveBooleanImpl(boolean value, Object frame, int slotIndex);

    @KeepClassMember
    public static Object saveBoolean(boolean value, Object frame, int slotIndex) {
        return impl.saveBooleanImpl(value, frame, slotIndex);
    }

    protected abstract Object saveByteImpl(byte value, Object frame, int slotIndex);

    @KeepClassMember
    public static Object saveByte(byte value, Object frame, int slotIndex) {
        return impl.saveByteImpl(value, frame, slotIndex);
    }

    protected abstract Object saveShortImpl(short value, Object frame, int slotIndex);

    @KeepClassMember
    public static Object saveShort(short value, Object frame, int slotIndex) {
        return impl.saveShortImpl(value, frame, slotIndex);
    }

    protected abstract Object saveCharImpl(char value, Object frame, int slotIndex);

    @KeepClassMember
    public static Object saveChar(char value, Object frame, int slotIndex) {
        return impl.saveCharImpl(value, frame, slotIndex);
    }

    protected abstract Object saveIntImpl(int value, Object frame, int slotIndex);

    @KeepClassMember
    public static Object saveInt(int value, Object frame, int slotIndex) {
        return impl.saveIntImpl(value, frame, slotIndex);
    }

    protected abstract Object saveFloatImpl(float value, Object frame, int slotIndex);

    @KeepClassMember
    public static Object saveFloat(float value, Object frame, int slotIndex) {
        return impl.saveFloatImpl(value, frame, slotIndex);
    }

    /**
     * slotIndex is passed through unchanged for long and double just as for the narrower kinds;
     * the forwarder itself does no slot arithmetic.
     */
    protected abstract Object saveLongImpl(long value, Object frame, int slotIndex);

    @KeepClassMember
    public static Object saveLong(long value, Object frame, int slotIndex) {
        return impl.saveLongImpl(value, frame, slotIndex);
    }

    protected abstract Object saveDoubleImpl(double value, Object frame, int slotIndex);

    @KeepClassMember
    public static Object saveDouble(double value, Object frame, int slotIndex) {
        return impl.saveDoubleImpl(value, frame, slotIndex);
    }

    protected abstract Object saveReferenceImpl(Object value, Object frame, int slotIndex);

    @KeepClassMember
    public static Object saveReference(Object value, Object frame, int slotIndex) {
        return impl.saveReferenceImpl(value, frame, slotIndex);
    }

    /**
     * Restore methods return the primitive type itself, so the cast or unboxing for each kind
     * happens in the implementation, not at the call site.
     */
    protected abstract boolean restoreBooleanImpl(Object frame, int slotIndex);

    @KeepClassMember
    public static boolean restoreBoolean(Object frame, int slotIndex) {
        return impl.restoreBooleanImpl(frame, slotIndex);
    }

    protected abstract byte restoreByteImpl(Object frame, int slotIndex);

    @KeepClassMember
    public static byte restoreByte(Object frame, int slotIndex) {
        return impl.restoreByteImpl(frame, slotIndex);
    }

    protected abstract char restoreCharImpl(Object frame, int slotIndex);

    @KeepClassMember
    public static char restoreChar(Object frame, int slotIndex) {
        return impl.restoreCharImpl(frame, slotIndex);
    }

    protected abstract short restoreShortImpl(Object frame, int slotIndex);

    @KeepClassMember
    public static short restoreShort(Object frame, int slotIndex) {
        return impl.restoreShortImpl(frame, slotIndex);
    }

    protected abstract int restoreIntImpl(Object frame, int slotIndex);

    @KeepClassMember
    public static int restoreInt(Object frame, int slotIndex) {
        return impl.restoreIntImpl(frame, slotIndex);
    }

    protected abstract float restoreFloatImpl(Object frame, int slotIndex);

    @KeepClassMember
    public static float restoreFloat(Object frame, int slotIndex) {
        return impl.restoreFloatImpl(frame, slotIndex);
    }

    protected abstract long restoreLongImpl(Object frame, int slotIndex);

    @KeepClassMember
    public static long restoreLong(Object frame, int slotIndex) {
        return impl.restoreLongImpl(frame, slotIndex);
    }

    protected abstract double restoreDoubleImpl(Object frame, int slotIndex);

    @KeepClassMember
    public static double restoreDouble(Object frame, int slotIndex) {
        return impl.restoreDoubleImpl(frame, slotIndex);
    }

    protected abstract Object restoreReferenceImpl(Object frame, int slotIndex);

    @KeepClassMember
    public static Object restoreReference(Object frame, int slotIndex) {
        return impl.restoreReferenceImpl(frame, slotIndex);
    }

    /**
     * There is no saveString, so on the way in a String can only go through saveReference, which
     * accepts any Object.
     */
    protected abstract String restoreStringImpl(Object frame, int slotIndex);

    @KeepClassMember
    public static String restoreString(Object frame, int slotIndex) {
        return impl.restoreStringImpl(frame, slotIndex);
    }

    /**
     * The return family takes only the frame, with no slot index, and yields one typed value per
     * kind.
     */
    protected abstract boolean returnBooleanImpl(Object frame);

    @KeepClassMember
    public static boolean returnBoolean(Object frame) {
        return impl.returnBooleanImpl(frame);
    }

    protected abstract byte returnByteImpl(Object frame);

    @KeepClassMember
    public static byte returnByte(Object frame) {
        return impl.returnByteImpl(frame);
    }

    protected abstract short returnShortImpl(Object frame);

    @KeepClassMember
    public static short returnShort(Object frame) {
        return impl.returnShortImpl(frame);
    }

    protected abstract char returnCharImpl(Object frame);

    @KeepClassMember
    public static char returnChar(Object frame) {
        return impl.returnCharImpl(frame);
    }

    protected abstract int returnIntImpl(Object frame);

    @KeepClassMember
    public static int returnInt(Object frame) {
        return impl.returnIntImpl(frame);
    }

    protected abstract float returnFloatImpl(Object frame);

    @KeepClassMember
    public static float returnFloat(Object frame) {
        return impl.returnFloatImpl(frame);
    }

    protected abstract long returnLongImpl(Object frame);

    @KeepClassMember
    public static long returnLong(Object frame) {
        return impl.returnLongImpl(frame);
    }

    protected abstract double returnDoubleImpl(Object frame);

    @KeepClassMember
    public static double returnDouble(Object frame) {
        return impl.returnDoubleImpl(frame);
    }

    protected abstract Object returnReferenceImpl(Object frame);

    @KeepClassMember
    public static Object returnReference(Object frame) {
        return impl.returnReferenceImpl(frame);
    }

    protected abstract String returnStringImpl(Object frame);

    @KeepClassMember
    public static String returnString(Object frame) {
        return impl.returnStringImpl(frame);
    }

    protected abstract boolean isReturnedImpl(Object frame);

    @KeepClassMember
    public static boolean isReturned(Object frame) {
        return impl.isReturnedImpl(frame);
    }

    /**
     * inferVariable works on a frame and a variable index, while inferType and inference take a
     * newFrame; all three pass their arguments through untouched.
     */
    protected abstract Object inferVariableImpl(Object frame, int variableIndex);

    @KeepClassMember
    public static Object inferVariable(Object frame, int variableIndex) {
        return impl.inferVariableImpl(frame, variableIndex);
    }

    /**
     * Class is used raw, so any Class object is accepted without a type parameter.
     */
    protected abstract Object inferTypeImpl(Object newFrame, Class clazz);

    @KeepClassMember
    public static Object inferType(Object newFrame, Class clazz) {
        return impl.inferTypeImpl(newFrame, clazz);
    }

    protected abstract int inferenceImpl(Object newFrame);

    @KeepClassMember
    public static int inference(Object newFrame) {
        return impl.inferenceImpl(newFrame);
    }

    /**
     * The error kind is given as a String rather than a Class, so how that name is matched against
     * e is left to the implementation.
     */
    protected abstract boolean isErrorImpl(Throwable e, String type);

    @KeepClassMember
    public static boolean isError(Throwable e, String type) {
        return impl.isErrorImpl(e, type);
    }
}
