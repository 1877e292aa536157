package valvirel.core.utils;

import drlvm.unsafe.Inaccessible;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Utility methods for throwable handling.
 */
@Inaccessible
public final class ThrowableUtils {

	/**
	 * Rethrows a checked exception as an unchecked one.
	 *
	 * @param throwable the throwable to rethrow.
	 */
	public static void rethrowAsUncheckedException(Throwable throwable) {
		UnsafeUtils.throwException(throwable);
	}

	/**
	 * Returns the stack trace of a given throwable as a string.
	 *
	 * @param t the throwable to format.
	 * @return "null" if the given throwable is null.
	 */
	public static String toString(Throwable t) {

		if (t != null) {

    		ByteArrayOutputStream os = new ByteArrayOutputStream();
    		// PrintStream and new String both use the platform default charset, so the bytes
    		// decode as written.
    		t.printStackTrace(new PrintStream(os, true));
    		return new String(os.toByteArray());
		}
		return "null";
	}
}
