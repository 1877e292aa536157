package renlera.patch;

import renlera.core.ArmrException;
import renlera.core.Reference;

/**
 * The frame of the patched code a patch runs in: its variables, its operand stack (operand 0 is
 * the top), and the way out of it, by a return value or an exception. This part does not depend
 * on the language of the program; {@link renlera.java.JavaFrame} adds the Java types.
 */
public interface Frame {
    /**
     * Variables are addressed by index, operands by depth from the top.
     */
    float loadFloatVariable(int index);

    int loadIntVariable(int index);

    double loadDoubleVariable(int index);

    long loadLongVariable(int index);

    Reference loadReferenceVariable(int index);

    void storeFloatVariable(int index, float value);

    void storeIntVariable(int index, int value);

    void storeDoubleVariable(int index, double value);

    void storeLongVariable(int index, long value);

    void storeReferenceVariable(int index, Reference value);

    /**
     * Operand 0 is the top of the stack, 1 the value just below it.
     */
    float loadFloatOperand(int operand);

    int loadIntOperand(int operand);

    double loadDoubleOperand(int operand);

    long loadLongOperand(int operand);

    Reference loadReferenceOperand(int operand);

    void storeFloatOperand(int operand, float value);

    void storeIntOperand(int operand, int value);

    void storeDoubleOperand(int operand, double value);

    void storeLongOperand(int operand, long value);

    void storeReferenceOperand(int operand, Reference value);

    /**
     * True once the patch has set a return value or an exception.
     */
    boolean isReturned();

    /**
     * One return method per result type; the caller uses the one that matches the patched method,
     * and after any of them isReturned is true.
     */
    void returnVoid();

    void returnBoolean(boolean value);

    void returnByte(byte value);

    void returnChar(char value);

    void returnShort(short value);

    void returnInt(int value);

    void returnFloat(float value);

    void returnLong(long value);

    void returnDouble(double value);

    void returnReference(Reference value);

    /**
     * Ends the frame with an exception instead of a value; isReturned is then true as well.
     */
    void raiseException(ArmrException value);
}
