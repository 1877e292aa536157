/*
 * Abstract access to the values of one patched Java method invocation, grouped by where the value
 * lives and by Java type. Locals are addressed by an index and the operand stack by an operand
 * number. Parameters are addressed by an index and also cover float, int, double and long.
 * Separate methods read and write the receiver, return an Object or String result, or raise a
 * Throwable. Subclasses decide how each slot is stored.
 */
package renlera.java;

import renlera.patch.Frame;

/**
 * The frame of patched Java code: besides the {@link Frame} values it reads and writes the Java
 * types, the method parameters and {@code this}.
 */
public abstract class JavaFrame implements Frame {

    /**
     * Local variable reads and writes by index, for boolean, byte, short, char, Object and String
     * only.
     */
    public abstract boolean loadBooleanVariable(int index);

    public abstract byte loadByteVariable(int index);

    public abstract short loadShortVariable(int index);

    public abstract char loadCharVariable(int index);

    public abstract Object loadObjectVariable(int index);

    public abstract String loadStringVariable(int index);

    public abstract void storeBooleanVariable(int index, boolean value);

    public abstract void storeByteVariable(int index, byte value);

    public abstract void storeShortVariable(int index, short value);

    public abstract void storeCharVariable(int index, char value);

    public abstract void storeObjectVariable(int index, Object value);

    public abstract void storeStringVariable(int index, String value);

    /**
     * Operand reads and writes by operand number, for the same six types as the local variable
     * accessors.
     */
    public abstract boolean loadBooleanOperand(int operand);

    public abstract byte loadByteOperand(int operand);

    public abstract short loadShortOperand(int operand);

    public abstract char loadCharOperand(int operand);

    public abstract Object loadObjectOperand(int operand);

    public abstract String loadStringOperand(int operand);

    public abstract void storeBooleanOperand(int operand, boolean value);

    public abstract void storeByteOperand(int operand, byte value);

    public abstract void storeShortOperand(int operand, short value);

    public abstract void storeCharOperand(int operand, char value);

    public abstract void storeObjectOperand(int operand, Object value);

    public abstract void storeStringOperand(int operand, String value);

    /**
     * Two typed ways to complete the method with a result: one for an Object, one for a String.
     */
    public abstract void returnObject(Object value);

    public abstract void returnString(String value);

    /**
     * Completes the method with the given Throwable instead of a return value.
     */
    public abstract void raiseException(Throwable value);

    /**
     * The receiver can be read as a variable, or read or replaced on the operand stack; no method
     * stores it as a variable.
     */
    public abstract Object loadThisVariable();

    public abstract Object loadThisOperand();

    public abstract void storeThisOperand(Object value);

    /**
     * Parameter accessors cover all eight primitive types plus Object and String, a wider set than
     * the variable and operand accessors.
     */
    public abstract boolean loadBooleanParam(int index);

    public abstract byte loadByteParam(int index);

    public abstract short loadShortParam(int index);

    public abstract char loadCharParam(int index);

    public abstract float loadFloatParam(int index);

    public abstract int loadIntParam(int index);

    public abstract double loadDoubleParam(int index);

    public abstract long loadLongParam(int index);

    public abstract Object loadObjectParam(int index);

    public abstract String loadStringParam(int index);

    public abstract void storeBooleanParam(int index, boolean value);

    public abstract void storeByteParam(int index, byte value);

    public abstract void storeShortParam(int index, short value);

    public abstract void storeCharParam(int index, char value);

    public abstract void storeFloatParam(int index, float value);

    public abstract void storeIntParam(int index, int value);

    public abstract void storeDoubleParam(int index, double value);

    public abstract void storeLongParam(int index, long value);

    public abstract void storeObjectParam(int index, Object value);

    public abstract void storeStringParam(int index, String value);
}
