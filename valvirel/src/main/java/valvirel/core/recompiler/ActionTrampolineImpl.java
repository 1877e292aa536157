/*
 * Forwards each trampoline call from the injected code to the Action an enter hook returned.
 * isReturnImpl tells whether the method returns at once, the typed return overloads supply that
 * value, and the replaceImpl overloads supply each parameter's new value. Only isReturnImpl checks
 * its argument's type; every other method casts it to Action.
 */
package valvirel.core.recompiler;

import valvirel.core.trampolines.ActionTrampoline;

/**
 * Implementation of ActionTrampoline: the injected code hands it the action an enter hook
 * returned, and each call is answered by that {@link Action}.
 */
public final class ActionTrampolineImpl extends ActionTrampoline {

    @Override
    protected boolean isReturnImpl(Object o) {
        // A null or non-Action result yields false, the same answer Action.NOP gives.
        return o instanceof Action && ((Action) o).isReturn();
    }

    @Override
    protected boolean replaceImpl(Object o, int r, boolean x) {
        // r is the local variable index of the parameter and x its current value; the base Action
        // hands x back unchanged.
        return ((Action) o).replace(r, x);
    }

    @Override
    protected byte replaceImpl(Object o, int r, byte x) {
        return ((Action) o).replace(r, x);
    }

    @Override
    protected short replaceImpl(Object o, int r, short x) {
        return ((Action) o).replace(r, x);
    }

    @Override
    protected char replaceImpl(Object o, int r, char x) {
        return ((Action) o).replace(r, x);
    }

    @Override
    protected int replaceImpl(Object o, int r, int x) {
        return ((Action) o).replace(r, x);
    }

    @Override
    protected float replaceImpl(Object o, int r, float x) {
        return ((Action) o).replace(r, x);
    }

    @Override
    protected long replaceImpl(Object o, int r, long x) {
        return ((Action) o).replace(r, x);
    }

    @Override
    protected double replaceImpl(Object o, int r, double x) {
        return ((Action) o).replace(r, x);
    }

    @Override
    protected Object replaceImpl(Object o, int r, Object x) {
        return ((Action) o).replace(r, x);
    }

    @Override
    protected boolean returnBooleanImpl(Object r) {
        // This only has a value once isReturnImpl was true for r, because the base Action throws
        // RecompilerError from every return method.
        return ((Action) r).returnBoolean();
    }

    @Override
    protected byte returnByteImpl(Object r) {
        return ((Action) r).returnByte();
    }

    @Override
    protected short returnShortImpl(Object r) {
        return ((Action) r).returnShort();
    }

    @Override
    protected char returnCharImpl(Object r) {
        return ((Action) r).returnChar();
    }

    @Override
    protected int returnIntImpl(Object r) {
        return ((Action) r).returnInt();
    }

    @Override
    protected float returnFloatImpl(Object r) {
        return ((Action) r).returnFloat();
    }

    @Override
    protected long returnLongImpl(Object r) {
        return ((Action) r).returnLong();
    }

    @Override
    protected double returnDoubleImpl(Object r) {
        return ((Action) r).returnDouble();
    }

    @Override
    protected Object returnObjectImpl(Object r) {
        // Action has a single form for references, so every object or array return type comes
        // through here.
        return ((Action) r).returnObject();
    }
}
