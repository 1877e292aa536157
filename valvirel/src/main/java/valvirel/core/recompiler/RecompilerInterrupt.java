package valvirel.core.recompiler;

import drlvm.unsafe.Inaccessible;

import valvirel.core.config.VMLog;

/**
 * This is boilerplate mechanism to enable non-local transfer of control.
 */
@Inaccessible
public final class RecompilerInterrupt
		 extends RuntimeException
{
	/**
	 * Fast interrupt instance with no stack trace or cause.
	 */
	private static final RecompilerInterrupt FAST_INTERRUPT = new RecompilerInterrupt();
	static
	{
		// Fixes the cause as null, so any later initCause on the shared instance throws
		// IllegalStateException.
		FAST_INTERRUPT.initCause(null);
		// With an empty stack trace, throwing the shared instance records no frames.
		FAST_INTERRUPT.setStackTrace(new StackTraceElement[0]);
	}
	/**
	 * Determine if {@code FAST_INTERRUPT} is considered by
	 * {@link #interrupt(String)}.
	 */
	@SuppressWarnings("PointlessBooleanExpression")
	static final boolean USE_FAST_INTERRUPT = VMLog.isDebugBuild("valvirel.host.preprocessors.debug") ?
			!Boolean.getBoolean("valvirel.host.preprocessors.enable_interrupt_logging") : true;

	private RecompilerInterrupt() { }
	private RecompilerInterrupt(String message)
	{
		super(message);
	}
    /**
     * Creates an appropriate {@code RecompilerInterrupt} exception based on
     * the current interrupt mode.  If {@link #USE_FAST_INTERRUPT} is set
     * then it will use a singleton instance of the {@code RecompilerInterrupt} class
     * that does not have any stack trace or extra information.  Otherwise
     * if {@link #USE_FAST_INTERRUPT} is not set then a standard new instance of
     * a {@code RecompilerInterrupt} exception is constructed.
     * @param message a detail message for the exception.
     * @return a suitable {@code RecompilerInterrupt} instance.
     */
	public static RecompilerInterrupt interrupt(final String message)
	{
		// In fast mode the message is dropped, and every caller and thread gets the same object.
		// Nothing may store per-throw state on it.
		return USE_FAST_INTERRUPT ? FAST_INTERRUPT : new RecompilerInterrupt(message);
	}
}
