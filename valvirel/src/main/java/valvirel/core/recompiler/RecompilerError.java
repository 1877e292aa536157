/*
 * Error raised for unsupported hook setups and inconsistent recompiler state; constructing one
 * also reports it to the recompiler self-test when that test is enabled.
 */
package valvirel.core.recompiler;

import drlvm.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;

@Inaccessible
public final class RecompilerError extends VirtualMachineError
{
	private RecompilerError(final String msg, final Throwable cause)
	{
		super(msg);
		if (cause != null)
			initCause(cause);
		BuiltInSelfTest.RECOMPILER.failIfEnabled(this);
	}

	public static RecompilerError unsupportedOperation(final String msg)
	{
		// Throws instead of returning, so a caller's own throw statement never executes but keeps
		// the compiler satisfied.
		throw new RecompilerError(msg != null ? msg : "Unsupported operation", null);
	}

	public static RecompilerError unsupportedOperation()
	{
		return unsupportedOperation(null);
	}

	public static RecompilerError invalidState(final String msg)
	{
		throw new RecompilerError(msg != null ? msg : "Invalid state", null);
	}

	public static RecompilerError invalidState()
	{
		return invalidState(null);
	}
}
