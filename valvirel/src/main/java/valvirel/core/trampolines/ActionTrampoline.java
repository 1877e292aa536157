/*
 * Routes return checks, value replacement and typed return extraction to one subclass instance
 * held in a static field. Each public static method passes its arguments unchanged to the matching
 * protected abstract method on that instance, with one overload per primitive type plus Object.
 * The instance is registered by the constructor, so a concrete subclass must be built before the
 * static methods are used. Until then every call except isReturn(null) throws
 * NullPointerException.
 */
package valvirel.core.trampolines;

import valvirel.core.env.KeepClassMember;

public abstract class ActionTrampoline extends BootstrapTrampoline {
	protected ActionTrampoline() {
		super();
		// Runs only after super() returns, so an instance the base constructor rejects never
		// becomes the target. Each later construction overwrites the earlier instance, so the last
		// one built wins.
		impl = this;
	}
	
	/**
	 * The shared target of every static forwarder, null until the first successful construction.
	 */
	private static ActionTrampoline impl;

	@KeepClassMember
	public static boolean isReturn(Object o) {
		// A null argument gives false without dereferencing impl, so isReturn(null) works even
		// before any subclass exists.
		return (o != null) ? ActionTrampoline.impl.isReturnImpl(o):false;
	}
	
	protected abstract boolean isReturnImpl(Object o);

    /**
     * The nine replace overloads differ only in the type of x and of the result. Overload
     * resolution picks the one matching the caller's static type of x: for example, a char
     * argument selects the char version, not the int one.
     */
    @KeepClassMember
	public static boolean replace(Object o, int r, boolean x) {
		return ActionTrampoline.impl.replaceImpl(o, r, x);
	}

	protected abstract boolean replaceImpl(Object o, int r, boolean x);
	
    @KeepClassMember
	public static byte replace(Object o, int r, byte x) {
		return ActionTrampoline.impl.replaceImpl(o, r, x);
	}

	protected abstract byte replaceImpl(Object o, int r, byte x);
	
    @KeepClassMember
	public static short replace(Object o, int r, short x) {
		return ActionTrampoline.impl.replaceImpl(o, r, x);
	}

	protected abstract short replaceImpl(Object o, int r, short x);
	
    @KeepClassMember
	public static char replace(Object o, int r, char x) {
		return ActionTrampoline.impl.replaceImpl(o, r, x);
	}

	protected abstract char replaceImpl(Object o, int r, char x);
	
    @KeepClassMember
	public static int replace(Object o, int r, int x) {
		return ActionTrampoline.impl.replaceImpl(o, r, x);
	}

	protected abstract int replaceImpl(Object o, int r, int x);
	
    @KeepClassMember
	public static float replace(Object o, int r, float x) {
		return ActionTrampoline.impl.replaceImpl(o, r, x);
	}

	protected abstract float replaceImpl(Object o, int r, float x);
	
    @KeepClassMember
	public static long replace(Object o, int r, long x) {
		return ActionTrampoline.impl.replaceImpl(o, r, x);
	}

	protected abstract long replaceImpl(Object o, int r, long x);
	
    @KeepClassMember
	public static double replace(Object o, int r, double x) {
		return ActionTrampoline.impl.replaceImpl(o, r, x);
	}

	protected abstract double replaceImpl(Object o, int r, double x);
	
    @KeepClassMember
	public static Object replace(Object o, int r, Object x) {
		return ActionTrampoline.impl.replaceImpl(o, r, x);
	}

	protected abstract Object replaceImpl(Object o, int r, Object x);
	
	/**
	 * Each returnX forwarder passes o through untouched, so any conversion of o to the named type
	 * is done entirely by the subclass's returnXImpl.
	 */
	@KeepClassMember
	public static boolean returnBoolean(Object o) {
		return ActionTrampoline.impl.returnBooleanImpl(o);
	}

	protected abstract boolean returnBooleanImpl(Object r);
	
	@KeepClassMember
	public static byte returnByte(Object o) {
		return ActionTrampoline.impl.returnByteImpl(o);
	}

	protected abstract byte returnByteImpl(Object r);
	
	@KeepClassMember
	public static short returnShort(Object o) {
		return ActionTrampoline.impl.returnShortImpl(o);
	}

	protected abstract short returnShortImpl(Object r);
	
	@KeepClassMember
	public static char returnChar(Object o) {
		return ActionTrampoline.impl.returnCharImpl(o);
	}

	protected abstract char returnCharImpl(Object r);
	
	@KeepClassMember
	public static int returnInt(Object o) {
		return ActionTrampoline.impl.returnIntImpl(o);
	}

	protected abstract int returnIntImpl(Object r);
	
	@KeepClassMember
	public static float returnFloat(Object o) {
		return ActionTrampoline.impl.returnFloatImpl(o);
	}

	protected abstract float returnFloatImpl(Object r);
	
	@KeepClassMember
	public static long returnLong(Object o) {
		return ActionTrampoline.impl.returnLongImpl(o);
	}

	protected abstract long returnLongImpl(Object r);
	
	@KeepClassMember
	public static double returnDouble(Object o) {
		return ActionTrampoline.impl.returnDoubleImpl(o);
	}

	protected abstract double returnDoubleImpl(Object r);
	
	@KeepClassMember
	public static Object returnObject(Object o) {
		return ActionTrampoline.impl.returnObjectImpl(o);
	}

	protected abstract Object returnObjectImpl(Object r);
}
