/*
 * Mirrors the JSP writer routing for WebLogic servlet output streams. Each hooked write, print,
 * println, flush and close looks for a ServletOutputStreamProxy in the call's tag. With none, it
 * answers Action.NOP so the stream's own method runs. Otherwise it forwards the same arguments to
 * the proxy and answers ReturnAction.RETURN_VOID, which skips the hooked body. No method here
 * returns a value, and the stream argument is never read.
 */
package valvirel.core.servlet;

import java.io.IOException;

import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.ReturnAction;
import valvirel.core.recompiler.Tag;
import valvirel.core.trampolines.WeblogicServletOutputStreamTrampoline;

/**
 * Sends the output calls of a substituted WebLogic servlet output stream to its
 * ServletOutputStreamProxy, which verifies the data and writes it to the original stream; calls on
 * any other stream, the original one included, run unchanged.
 */
public final class WeblogicServletOutputStreamTrampolineImpl extends WeblogicServletOutputStreamTrampoline
{
	/**
	 * Returns the verifier that the tag of a substituted stream references, or null for an ordinary
	 * stream.
	 */
	private static ServletOutputStreamProxy getVerifier(Object tag)
	{
		// A tag whose reference is a JspWriterProxy fails this check too, so a writer verifier is
		// never driven through the stream hooks.
		if (tag instanceof Tag) {
			Object reference = ((Tag) tag).reference;
			if (reference instanceof ServletOutputStreamProxy) {
				return (ServletOutputStreamProxy) reference;
			}
		}
		return null;
	}

	@Override
	protected Object writeImpl(Object tag, Object stream, int b) throws IOException
	{
		// Without a verifier, NOP lets write(int) run on the stream itself.
		final ServletOutputStreamProxy verifier = getVerifier(tag);
		if (verifier == null) {
			return Action.NOP;
		}
		// b is a byte held in an int; under the OutputStream contract only its low eight bits
		// count, so 0x141 writes 0x41.
		verifier.write(b);
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object writeImpl(Object tag, Object stream, byte[] b) throws IOException
	{
		final ServletOutputStreamProxy verifier = getVerifier(tag);
		if (verifier == null) {
			return Action.NOP;
		}
		// The whole array is forwarded in one call, so the verifier receives it in the same shape
		// the application wrote it.
		verifier.write(b);
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object writeImpl(Object tag, Object stream, byte[] b, int off, int len) throws IOException
	{
		final ServletOutputStreamProxy verifier = getVerifier(tag);
		if (verifier == null) {
			return Action.NOP;
		}
		// off and len pass on unchecked; bounds are left to the verifier.
		verifier.write(b, off, len);
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object printImpl(Object tag, Object stream, boolean b) throws IOException
	{
		final ServletOutputStreamProxy verifier = getVerifier(tag);
		if (verifier == null) {
			return Action.NOP;
		}
		// Print calls carry typed values, not bytes, and are not converted to bytes here; they
		// reach the verifier still typed.
		verifier.print(b);
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object printImpl(Object tag, Object stream, char c) throws IOException
	{
		final ServletOutputStreamProxy verifier = getVerifier(tag);
		if (verifier == null) {
			return Action.NOP;
		}
		verifier.print(c);
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object printImpl(Object tag, Object stream, int i) throws IOException
	{
		final ServletOutputStreamProxy verifier = getVerifier(tag);
		if (verifier == null) {
			return Action.NOP;
		}
		verifier.print(i);
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object printImpl(Object tag, Object stream, long l) throws IOException
	{
		final ServletOutputStreamProxy verifier = getVerifier(tag);
		if (verifier == null) {
			return Action.NOP;
		}
		verifier.print(l);
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object printImpl(Object tag, Object stream, float f) throws IOException
	{
		final ServletOutputStreamProxy verifier = getVerifier(tag);
		if (verifier == null) {
			return Action.NOP;
		}
		verifier.print(f);
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object printImpl(Object tag, Object stream, double d) throws IOException
	{
		final ServletOutputStreamProxy verifier = getVerifier(tag);
		if (verifier == null) {
			return Action.NOP;
		}
		verifier.print(d);
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object printImpl(Object tag, Object stream, String s) throws IOException
	{
		final ServletOutputStreamProxy verifier = getVerifier(tag);
		if (verifier == null) {
			return Action.NOP;
		}
		verifier.print(s);
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object printlnImpl(Object tag, Object stream) throws IOException
	{
		final ServletOutputStreamProxy verifier = getVerifier(tag);
		if (verifier == null) {
			return Action.NOP;
		}
		// The no-argument println only ends the line and is forwarded as that call, not as println
		// of an empty string.
		verifier.println();
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object printlnImpl(Object tag, Object stream, boolean b) throws IOException
	{
		final ServletOutputStreamProxy verifier = getVerifier(tag);
		if (verifier == null) {
			return Action.NOP;
		}
		verifier.println(b);
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object printlnImpl(Object tag, Object stream, char c) throws IOException
	{
		final ServletOutputStreamProxy verifier = getVerifier(tag);
		if (verifier == null) {
			return Action.NOP;
		}
		verifier.println(c);
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object printlnImpl(Object tag, Object stream, int i) throws IOException
	{
		final ServletOutputStreamProxy verifier = getVerifier(tag);
		if (verifier == null) {
			return Action.NOP;
		}
		// println(int) writes the number as text, unlike write(int), which takes a byte; the two
		// reach different verifier methods.
		verifier.println(i);
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object printlnImpl(Object tag, Object stream, long l) throws IOException
	{
		final ServletOutputStreamProxy verifier = getVerifier(tag);
		if (verifier == null) {
			return Action.NOP;
		}
		verifier.println(l);
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object printlnImpl(Object tag, Object stream, float f) throws IOException
	{
		final ServletOutputStreamProxy verifier = getVerifier(tag);
		if (verifier == null) {
			return Action.NOP;
		}
		verifier.println(f);
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object printlnImpl(Object tag, Object stream, double d) throws IOException
	{
		final ServletOutputStreamProxy verifier = getVerifier(tag);
		if (verifier == null) {
			return Action.NOP;
		}
		verifier.println(d);
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object printlnImpl(Object tag, Object stream, String s) throws IOException
	{
		final ServletOutputStreamProxy verifier = getVerifier(tag);
		if (verifier == null) {
			return Action.NOP;
		}
		verifier.println(s);
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object flushImpl(Object tag, Object stream) throws IOException
	{
		final ServletOutputStreamProxy verifier = getVerifier(tag);
		if (verifier == null) {
			return Action.NOP;
		}
		// The stream's own flush body is skipped; only the verifier flushes toward the original
		// stream.
		verifier.flush();
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object closeImpl(Object tag, Object stream) throws IOException
	{
		final ServletOutputStreamProxy verifier = getVerifier(tag);
		if (verifier == null) {
			return Action.NOP;
		}
		// The stream's own close is skipped, so closing the original stream is left to the
		// verifier.
		verifier.close();
		return ReturnAction.RETURN_VOID;
	}
}
