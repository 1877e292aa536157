package renlera.java;

import renlera.core.ArmrException;

import drlvm.unsafe.Inaccessible;

/**
 * Wraps a <code>java.lang.Throwable</code> as an {@link ArmrException}.
 */
@Inaccessible
public final class JavaException extends ArmrException {
	/**
	 * Held as given, including null; nothing here checks the wrapped throwable.
	 */
	private final Throwable exception;

	/**
	 * Constructor.
	 *
	 * @param exception    the exception to wrap.
	 */
	public JavaException(Throwable exception) {
		this.exception = exception;
	}

	/**
	 * Produces the embedded <code>java.lang.Throwable</code>.
	 *
	 * @return  the embedded <code>java.lang.Throwable</code>.
	 */
	public Throwable toThrowable() {
		return exception;
	}
}
