package valvirel.core.trampolines;

import valvirel.core.env.KeepClassMember;

/** Common base for trampolines. The constructor only accepts instances whose
 * class hierarchy contains a direct subclass of this class loaded by the boot
 * class loader; otherwise it throws an {@link InternalError}.
 */
public abstract class BootstrapTrampoline {
	BootstrapTrampoline() {
		Class<?> cur = getClass();
		do {
			// Accepts the instance only if some class in its chain extends this class directly and
			// was loaded by the boot loader, which getClassLoader reports as null.
			if (cur.getSuperclass() == BootstrapTrampoline.class
					&& cur.getClassLoader() == null)
				return;
			cur = cur.getSuperclass();
		} while (cur != Object.class);
		// Reached when the walk hits Object without a match, so subclasses loaded by any other
		// loader cannot be constructed.
		throw new InternalError();
	}
	
    /** Throw a NullPointerException if the given reference is null.
	 * @param o the object reference to be checked.
	 */
    @KeepClassMember
	public static void nullCheck(Object o) {
		if (o == null)
			throwNullPointerException();
	}
	
	private static final boolean VERBOSE_STACK_TRACE =
		Boolean.getBoolean("oceanic.VerboseStackTrace");

	/* Unless verbose stack traces are requested, the leading frames of this
	 * class are stripped from the exception's stack trace.
	 */
	private static void throwNullPointerException() {
		NullPointerException npe = new NullPointerException();
		if (!VERBOSE_STACK_TRACE) {
			StackTraceElement[] ste = npe.getStackTrace();
			// Drops the leading frames belonging to this class so the trace begins at the caller
			// of nullCheck; if every frame belongs to this class, the trace is left as is.
			for (int i = 0; i < ste.length; i++) {
				if (!ste[i].getClassName().equals(
						BootstrapTrampoline.class.getName())) {
					StackTraceElement[] eff = new StackTraceElement[ste.length - i];
					System.arraycopy(ste, i, eff, 0, eff.length);
					npe.setStackTrace(eff);
					throw npe;
				}
			}
		}
		// Verbose mode, or a trace with no frame outside this class, keeps the full trace.
		throw npe;
	}

}
