package valvirel.core.recompiler;

import drlvm.unsafe.Inaccessible;

import valvirel.core.env.KeepClassMember;

/**
 * Result of an enter hook, read by the injected code through ActionTrampoline. It tells whether
 * the hooked method returns at once (and with which value) and which parameters it gets replaced.
 * The base action neither returns nor replaces anything.
 */
@Inaccessible
public abstract class Action {

    /**
     * The action that lets the method run unchanged.
     */
    public static final Action NOP = new Action() {
        @Override
        public String toString() {
            return "Action.NOP";
        }
    };

    /**
     * Only subclasses can create actions.
     */
    protected Action() {
    }

    /**
     * @return true if the hooked method must return at once with the value of this action.
     */
    @KeepClassMember
    public boolean isReturn() {
        // The injected code reads a return value only when this is true.
        return false;
    }

    @KeepClassMember
    public boolean returnBoolean() {
        // The base return getters all throw, so an action that returns must override the getter
        // matching the hooked method's return type.
        throw RecompilerError.unsupportedOperation();
    }

    @KeepClassMember
    public byte returnByte() {
        throw RecompilerError.unsupportedOperation();
    }

    @KeepClassMember
    public short returnShort() {
        throw RecompilerError.unsupportedOperation();
    }

    @KeepClassMember
    public char returnChar() {
        throw RecompilerError.unsupportedOperation();
    }

    @KeepClassMember
    public int returnInt() {
        throw RecompilerError.unsupportedOperation();
    }

    @KeepClassMember
    public float returnFloat() {
        throw RecompilerError.unsupportedOperation();
    }

    @KeepClassMember
    public long returnLong() {
        throw RecompilerError.unsupportedOperation();
    }

    @KeepClassMember
    public double returnDouble() {
        throw RecompilerError.unsupportedOperation();
    }

    @KeepClassMember
    public Object returnObject() {
        throw RecompilerError.unsupportedOperation();
    }

    /**
     * Each replace overload gets the local variable index of a parameter and its current value,
     * and returns the value the parameter takes from now on; the base action keeps the value.
     */
    @KeepClassMember
    public boolean replace(int variable, boolean value) {
        // The base replace overloads return the value given, so overriding one type leaves
        // parameters of the other types unchanged.
        return value;
    }

    @KeepClassMember
    public byte replace(int variable, byte value) {
        return value;
    }

    @KeepClassMember
    public short replace(int variable, short value) {
        return value;
    }

    @KeepClassMember
    public char replace(int variable, char value) {
        return value;
    }

    @KeepClassMember
    public int replace(int variable, int value) {
        return value;
    }

    @KeepClassMember
    public float replace(int variable, float value) {
        return value;
    }

    @KeepClassMember
    public long replace(int variable, long value) {
        return value;
    }

    @KeepClassMember
    public double replace(int variable, double value) {
        return value;
    }

    @KeepClassMember
    public Object replace(int variable, Object value) {
        return value;
    }
}
