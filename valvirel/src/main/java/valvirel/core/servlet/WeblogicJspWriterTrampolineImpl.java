/*
 * Routes each hooked WebLogic JSP writer call the same way. getVerifier reads a JspWriterProxy out
 * of the call's tag. With none, the method answers Action.NOP and the writer's own code runs.
 * Otherwise it calls the proxy method of the same name with the same arguments. It then answers
 * ReturnAction.RETURN_VOID, or, for the three getters, a ReturnAction carrying the proxy's value,
 * so the hooked body is skipped. The writer argument is never read; only the tag decides the
 * route, and the base class's static hooks are the callers.
 */
package valvirel.core.servlet;

import java.io.IOException;
import java.nio.ByteBuffer;

import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.ReturnAction;
import valvirel.core.recompiler.Tag;
import valvirel.core.trampolines.WeblogicJspWriterTrampoline;

/**
 * Sends the output calls of a substituted WebLogic JSP writer to its JspWriterProxy, which
 * verifies the data and writes it to the original writer; calls on any other writer, the original
 * one included, run unchanged.
 */
public final class WeblogicJspWriterTrampolineImpl extends WeblogicJspWriterTrampoline
{
	/**
	 * Returns the verifier that the tag of a substituted writer references, or null for an ordinary
	 * writer.
	 */
	private static JspWriterProxy getVerifier(Object tag)
	{
		// A null tag fails instanceof, so a writer that carries no tag at all comes back as null
		// and keeps its own behaviour.
		if (tag instanceof Tag) {
			Object reference = ((Tag) tag).reference;
			// A Tag that references some other kind of object, such as a stream verifier, is not a
			// writer verifier and also yields null.
			if (reference instanceof JspWriterProxy) {
				return (JspWriterProxy) reference;
			}
		}
		return null;
	}

	@Override
	protected Object newLineImpl(Object tag, Object writer) throws IOException
	{
		final JspWriterProxy verifier = getVerifier(tag);
		// NOP lets the original newLine body run as if there were no hook.
		if (verifier == null) {
			return Action.NOP;
		}
		// An IOException thrown by the verifier leaves through the hook to the code that called
		// newLine.
		verifier.newLine();
		// RETURN_VOID makes the hooked void method return right after the hook, so its body never
		// runs on the uninitialized substitute writer.
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object printImpl(Object tag, Object writer, boolean b) throws IOException
	{
		final JspWriterProxy verifier = getVerifier(tag);
		if (verifier == null) {
			return Action.NOP;
		}
		// The boolean is passed on as a boolean; it is not turned into text here, so any
		// conversion is the verifier's.
		verifier.print(b);
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object printImpl(Object tag, Object writer, char c) throws IOException
	{
		final JspWriterProxy verifier = getVerifier(tag);
		if (verifier == null) {
			return Action.NOP;
		}
		verifier.print(c);
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object printImpl(Object tag, Object writer, int i) throws IOException
	{
		final JspWriterProxy verifier = getVerifier(tag);
		if (verifier == null) {
			return Action.NOP;
		}
		verifier.print(i);
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object printImpl(Object tag, Object writer, long l) throws IOException
	{
		final JspWriterProxy verifier = getVerifier(tag);
		if (verifier == null) {
			return Action.NOP;
		}
		verifier.print(l);
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object printImpl(Object tag, Object writer, float f) throws IOException
	{
		final JspWriterProxy verifier = getVerifier(tag);
		if (verifier == null) {
			return Action.NOP;
		}
		verifier.print(f);
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object printImpl(Object tag, Object writer, double d) throws IOException
	{
		final JspWriterProxy verifier = getVerifier(tag);
		if (verifier == null) {
			return Action.NOP;
		}
		verifier.print(d);
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object printImpl(Object tag, Object writer, char[] s) throws IOException
	{
		final JspWriterProxy verifier = getVerifier(tag);
		if (verifier == null) {
			return Action.NOP;
		}
		verifier.print(s);
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object printImpl(Object tag, Object writer, String s) throws IOException
	{
		final JspWriterProxy verifier = getVerifier(tag);
		if (verifier == null) {
			return Action.NOP;
		}
		verifier.print(s);
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object printImpl(Object tag, Object writer, Object obj) throws IOException
	{
		final JspWriterProxy verifier = getVerifier(tag);
		if (verifier == null) {
			return Action.NOP;
		}
		// obj has static type Object, so it reaches the verifier's Object-taking print even when
		// it holds a String or char[] at run time; the runtime type does not change the route.
		verifier.print(obj);
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object printlnImpl(Object tag, Object writer) throws IOException
	{
		final JspWriterProxy verifier = getVerifier(tag);
		if (verifier == null) {
			return Action.NOP;
		}
		verifier.println();
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object printlnImpl(Object tag, Object writer, boolean b) throws IOException
	{
		final JspWriterProxy verifier = getVerifier(tag);
		if (verifier == null) {
			return Action.NOP;
		}
		verifier.println(b);
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object printlnImpl(Object tag, Object writer, char c) throws IOException
	{
		final JspWriterProxy verifier = getVerifier(tag);
		if (verifier == null) {
			return Action.NOP;
		}
		verifier.println(c);
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object printlnImpl(Object tag, Object writer, int i) throws IOException
	{
		final JspWriterProxy verifier = getVerifier(tag);
		if (verifier == null) {
			return Action.NOP;
		}
		verifier.println(i);
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object printlnImpl(Object tag, Object writer, long l) throws IOException
	{
		final JspWriterProxy verifier = getVerifier(tag);
		if (verifier == null) {
			return Action.NOP;
		}
		verifier.println(l);
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object printlnImpl(Object tag, Object writer, float f) throws IOException
	{
		final JspWriterProxy verifier = getVerifier(tag);
		if (verifier == null) {
			return Action.NOP;
		}
		verifier.println(f);
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object printlnImpl(Object tag, Object writer, double d) throws IOException
	{
		final JspWriterProxy verifier = getVerifier(tag);
		if (verifier == null) {
			return Action.NOP;
		}
		verifier.println(d);
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object printlnImpl(Object tag, Object writer, char[] s) throws IOException
	{
		final JspWriterProxy verifier = getVerifier(tag);
		if (verifier == null) {
			return Action.NOP;
		}
		verifier.println(s);
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object printlnImpl(Object tag, Object writer, String s) throws IOException
	{
		final JspWriterProxy verifier = getVerifier(tag);
		if (verifier == null) {
			return Action.NOP;
		}
		verifier.println(s);
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object printlnImpl(Object tag, Object writer, Object obj) throws IOException
	{
		final JspWriterProxy verifier = getVerifier(tag);
		if (verifier == null) {
			return Action.NOP;
		}
		verifier.println(obj);
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object writeImpl(Object tag, Object writer, int c) throws IOException
	{
		final JspWriterProxy verifier = getVerifier(tag);
		if (verifier == null) {
			return Action.NOP;
		}
		// c is an int character code, kept apart from printImpl(int), which has the same Java
		// parameter type but is hooked on print(I). Under the Writer and JspWriter contracts,
		// write(65) emits one character while print(65) emits the two-character text 65, so
		// swapping the two calls would change the output.
		verifier.write(c);
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object writeImpl(Object tag, Object writer, char[] cbuf) throws IOException
	{
		final JspWriterProxy verifier = getVerifier(tag);
		if (verifier == null) {
			return Action.NOP;
		}
		verifier.write(cbuf);
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object writeImpl(Object tag, Object writer, char[] cbuf, int off, int len) throws IOException
	{
		final JspWriterProxy verifier = getVerifier(tag);
		if (verifier == null) {
			return Action.NOP;
		}
		// off and len reach the verifier unchecked; any bounds rule is the verifier's.
		verifier.write(cbuf, off, len);
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object writeImpl(Object tag, Object writer, String str) throws IOException
	{
		final JspWriterProxy verifier = getVerifier(tag);
		if (verifier == null) {
			return Action.NOP;
		}
		verifier.write(str);
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object writeImpl(Object tag, Object writer, String str, int off, int len) throws IOException
	{
		final JspWriterProxy verifier = getVerifier(tag);
		if (verifier == null) {
			return Action.NOP;
		}
		verifier.write(str, off, len);
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object writeImpl(Object tag, Object writer, byte[] b, String encoding) throws IOException
	{
		final JspWriterProxy verifier = getVerifier(tag);
		if (verifier == null) {
			return Action.NOP;
		}
		// The byte form carries its encoding name, because the bytes alone do not say how to read
		// them as characters; both go on together.
		verifier.write(b, encoding);
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object writeImpl(Object tag, Object writer, ByteBuffer buffer, String encoding) throws IOException
	{
		final JspWriterProxy verifier = getVerifier(tag);
		if (verifier == null) {
			return Action.NOP;
		}
		// The ByteBuffer itself is passed on, so any change to its position is made by the
		// verifier, not here.
		verifier.write(buffer, encoding);
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object setInitCharacterEncodingImpl(Object tag, Object writer, String defaultCharEnc, boolean ignoreHeader) throws IOException
	{
		final JspWriterProxy verifier = getVerifier(tag);
		if (verifier == null) {
			return Action.NOP;
		}
		// A configuration call is kept off the substitute writer and applied to the verifier, not
		// only output calls.
		verifier.setInitCharacterEncoding(defaultCharEnc, ignoreHeader);
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object clearImpl(Object tag, Object writer) throws IOException
	{
		final JspWriterProxy verifier = getVerifier(tag);
		if (verifier == null) {
			return Action.NOP;
		}
		// clear and clearBuffer stay separate calls. Under the JspWriter contract, clear fails
		// once data was flushed while clearBuffer does not, so merging them would change that
		// behaviour.
		verifier.clear();
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object clearBufferImpl(Object tag, Object writer) throws IOException
	{
		final JspWriterProxy verifier = getVerifier(tag);
		if (verifier == null) {
			return Action.NOP;
		}
		verifier.clearBuffer();
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object flushImpl(Object tag, Object writer) throws IOException
	{
		final JspWriterProxy verifier = getVerifier(tag);
		if (verifier == null) {
			return Action.NOP;
		}
		// Only the verifier flushes, toward the original writer; the substitute writer's own flush
		// body does not run.
		verifier.flush();
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object closeImpl(Object tag, Object writer) throws IOException
	{
		final JspWriterProxy verifier = getVerifier(tag);
		if (verifier == null) {
			return Action.NOP;
		}
		// The tag is not cleared here, so later calls on the same substitute keep reaching this
		// verifier after close; what it does with them then is its own concern.
		verifier.close();
		return ReturnAction.RETURN_VOID;
	}

	@Override
	protected Object getBufferSizeImpl(Object tag, Object writer) throws IOException
	{
		final JspWriterProxy verifier = getVerifier(tag);
		if (verifier == null) {
			return Action.NOP;
		}
		// getBufferSize returns an int, so RETURN_VOID would not do. The verifier's value is boxed
		// into a ReturnAction and becomes the method's result: a verifier reporting 8192 makes the
		// caller see 8192.
		return new ReturnAction(verifier.getBufferSize());
	}

	@Override
	protected Object getRemainingImpl(Object tag, Object writer) throws IOException
	{
		final JspWriterProxy verifier = getVerifier(tag);
		if (verifier == null) {
			return Action.NOP;
		}
		// As with getBufferSize, the remaining space the caller sees is the verifier's figure, not
		// one computed by the substitute writer.
		return new ReturnAction(verifier.getRemaining());
	}

	@Override
	protected Object isAutoFlushImpl(Object tag, Object writer) throws IOException
	{
		final JspWriterProxy verifier = getVerifier(tag);
		if (verifier == null) {
			return Action.NOP;
		}
		// The boolean is boxed the same way to fit the isAutoFlush()Z result.
		return new ReturnAction(verifier.isAutoFlush());
	}
}
