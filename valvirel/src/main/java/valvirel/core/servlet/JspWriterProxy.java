/*
 * Wraps a JSP page writer so that each piece of text or bytes headed for it is first run through
 * the inherited verifier, and is forwarded to the wrapped writer only when checkResult allows it.
 * The constructor gives the superclass the internal name of the type to extend (BodyContent or
 * JspWriter) and the extra writer interfaces the wrapped class implements directly. Each method
 * marked ObjectProxyMethod mirrors one method of those types. The descriptor lists on the append
 * overloads name each return-type variant they stand for. Query and buffer-management calls
 * delegate without checks, clear restarts the verifier, and close disables it first.
 */
package valvirel.core.servlet;

import java.io.IOException;

import valvirel.core.access.BodyContentAccess;
import valvirel.core.access.ByteBufferAccess;
import valvirel.core.access.ByteWriterAccess;
import valvirel.core.access.JspCommonExtraWriterAccess;
import valvirel.core.access.JspWriterAccess;
import valvirel.core.cache.LRUCache;
import valvirel.core.cache.Pair;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.lexer.Result;
import valvirel.core.proxies.ObjectProxyMethod;
import valvirel.core.utils.ArraysUtils;
import valvirel.core.utils.CharacterUtils;
import valvirel.core.utils.UnsafeUtils;

public final class JspWriterProxy extends ServletOutputVerifier {

	/**
	 * The "\n" fallback applies when the property is unset. This is the text verifyLineSeparator
	 * checks, and it is the same property JspWriter.newLine uses for the separator it writes.
	 */
	private static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");

	/**
	 * Memo of detectProxyInterfaces results keyed by the writer's Class, so wrapping the same
	 * writer type again skips the interface scan.
	 */
	private static final LRUCache PREV_JSP_WRITERS = new LRUCache(8);

	private static String[] getProxyInterfaces(Object jw) {

		Class<?> jwClass = jw.getClass();

		// Testing the pair rather than its value lets a cached null, meaning no matching
		// interfaces, still count as a hit.
		Pair last = PREV_JSP_WRITERS.lookupPair(jwClass);

		if (last != null) {
			return (String[]) last.valueRef;
		}

		final String[] impls = detectProxyInterfaces(jwClass);

		PREV_JSP_WRITERS.insert(jwClass, impls);

		return impls;
	}

	/**
	 * Collects the names of interfaces declared directly on jwClass that equal either of the two
	 * recognised writer interface names, and returns null when none match. Only getInterfaces() is
	 * read, so interfaces inherited from superclasses are not seen.
	 */
	private static String[] detectProxyInterfaces(Class<?> jwClass) {

		int idx = 0;

		String[] impls = null;

		for (Class<?> iface : jwClass.getInterfaces()) {

			String ifaceName = iface.getName();

			if (isWebLogicByteWriter(ifaceName) || isJspCommonExtraWriter(ifaceName)) {

				// The array starts with one slot and doubles when full. With both names present,
				// the first match creates String[1], and the second finds length 1 == idx 1 and
				// grows it to 2.
				if (impls == null) {
					impls = new String[1];
				} else if (impls.length == idx) {
					impls = ArraysUtils.copyOf(impls, idx * 2);
				}

				impls[idx++] = ifaceName;
			}
		}

		// Trims unused slots so the length equals the number of matches; a null result is returned
		// as is.
		if (impls != null && idx < impls.length) {
			impls = ArraysUtils.copyOf(impls, idx);
		}

		return impls;
	}

	private static boolean isWebLogicByteWriter(String ifaceName) {
		return ifaceName.equals("weblogic.servlet.jsp.ByteWriter");
	}

	private static boolean isJspCommonExtraWriter(String ifaceName) {
		return ifaceName.equals("com.evermind.server.http.JspCommonExtraWriter");
	}

	/**
	 * Returns a slash-separated internal class name, so a writer that is a BodyContent gets a
	 * proxy extending BodyContent and can still be used as one.
	 */
	private static String getProxySuperclass(final Object jw) {

		if (BodyContentAccess.get().isInstanceOf(jw)) {
			return "javax/servlet/jsp/tagext/BodyContent";
		}

		return "javax/servlet/jsp/JspWriter";
	}

	/**
	 * The wrapped writer; every delegated call, checked or not, goes to it.
	 */
	private final Object jw;

	JspWriterProxy(final String proxyClassName, final Object jw) {

		// Both helpers take jw directly, because they run inside the super call before the field
		// below is set.
		super(proxyClassName,
			  jw,
			  getProxySuperclass(jw),
			  getProxyInterfaces(jw),
			  LINE_SEPARATOR
		);

		this.jw = jw;
	}

	/**
	 * Returns the wrapped writer, not the proxy.
	 */
	@Override public Object getServletOutput() {
		return jw;
	}

	@Override protected CheckedResult checkResult(final Result result, boolean forceLog) {

		// A denied result becomes a new IOException handed to UnsafeUtils.throwException. An
		// allowed result is returned for the caller's isAllowed test.
		final CheckedResult checkedResult = super.checkResult(result, forceLog);

		if (checkedResult.isDenied()) {
			UnsafeUtils.throwException(new IOException());
		}

		return checkedResult;
	}

	@Override protected void closeWriterOrStream() {
		try {
			// Closes the wrapped writer directly, without disabling the verifier as close() does;
			// any exception is only logged at debug level.
			JspWriterAccess.get().close(jw);
		} catch (Exception e) {
			VMLog.debug(LogCategory.HTTP, e);
		}
	}

	/*
	 *    javax/servlet/jsp/JspWriter
	 */

	@ObjectProxyMethod public boolean isAutoFlush() {
		return JspWriterAccess.get().isAutoFlush(jw);
	}

	@ObjectProxyMethod public int getBufferSize() {
		return JspWriterAccess.get().getBufferSize(jw);
	}

	@ObjectProxyMethod public void write(final int c) throws IOException {
		// Only the low 16 bits of c are checked, which is the same char Writer.write(int) writes.
		if (verify((char) c)) {
			JspWriterAccess.get().write(jw, c);
		}
	}

	@ObjectProxyMethod public void write(final char[] cbuf) throws IOException {
		if (verify(cbuf)) {
			JspWriterAccess.get().write(jw, cbuf);
		}
	}

	@ObjectProxyMethod public void write(final char[] cbuf, int off, int len) throws IOException {
		if (verify(cbuf, off, len)) {
			JspWriterAccess.get().write(jw, cbuf, off, len);
		}
	}

	@ObjectProxyMethod public void write(final String cbuf) throws IOException {
		if (verify(cbuf)) {
			JspWriterAccess.get().write(jw, cbuf);
		}
	}

	@ObjectProxyMethod public void write(final String cbuf, final int off, final int len) throws IOException {
		if (verify(cbuf, off, len)) {
			JspWriterAccess.get().write(jw, cbuf, off, len);
		}
	}

	@ObjectProxyMethod({"append(Ljava/lang/CharSequence;)Ljavax/servlet/jsp/JspWriter;",
			"append(Ljava/lang/CharSequence;)Ljava/io/Writer;",
			"append(Ljava/lang/CharSequence;)Ljava/lang/Appendable;"})
	public Object append(final CharSequence csq) throws IOException {

		// A null csq is checked as the text "null", which is what Writer.append writes for a null
		// sequence, while the original csq is what gets appended.
		final String text = String.valueOf(csq);

		if (verify(text)) {
			JspWriterAccess.get().append(jw, csq);
		}

		// The wrapped writer's own return value is discarded; the caller gets getImpl() to chain
		// on.
		return getImpl();
	}

	@ObjectProxyMethod({"append(Ljava/lang/CharSequence;II)Ljavax/servlet/jsp/JspWriter;",
			"append(Ljava/lang/CharSequence;II)Ljava/io/Writer;",
			"append(Ljava/lang/CharSequence;II)Ljava/lang/Appendable;"})
	public Object append(final CharSequence csq, final int start, final int end) throws IOException {

		// start and end are indices into csq, as in Appendable.append, not an offset and a length.
		if (verify(csq, start, end)) {
			JspWriterAccess.get().append(jw, csq, start, end);
		}

		return getImpl();
	}

	@ObjectProxyMethod({"append(C)Ljavax/servlet/jsp/JspWriter;",
			"append(C)Ljava/io/Writer;",
			"append(C)Ljava/lang/Appendable;"})
	public Object append(final char c) throws IOException {

		if (verify(c)) {
			JspWriterAccess.get().append(jw, c);
		}

		return getImpl();
	}

	@ObjectProxyMethod public void flush() throws IOException {
		JspWriterAccess.get().flush(jw);
	}

	@ObjectProxyMethod public void close() throws IOException {

		// The verifier is disabled before the wrapped writer closes, so it is already off while
		// that close runs.
		verifier.disableVerification();

		JspWriterAccess.get().close(jw);
	}

	@ObjectProxyMethod public void clear() throws IOException {

		JspWriterAccess.get().clear(jw);

		// The verifier is reinitialised only after the wrapped buffer has been dropped, so
		// checking starts over for whatever is written next.
		verifier.init();
	}

	@ObjectProxyMethod public void clearBuffer() throws IOException {
		JspWriterAccess.get().clearBuffer(jw);
	}

	@ObjectProxyMethod public int getRemaining() {
		return JspWriterAccess.get().getRemaining(jw);
	}

	@ObjectProxyMethod public void newLine() throws IOException {

		// Checks the line separator text, the same string the wrapped writer emits here.
		if (verifyLineSeparator()) {
			JspWriterAccess.get().newLine(jw);
		}
	}

	@ObjectProxyMethod public void print(final boolean b) throws IOException {

		// Each print overload verifies String.valueOf of its argument, the text JspWriter.print
		// writes. For example, print(12) is checked as "12" and print(true) as "true".
		final Result result = verifier.verify(String.valueOf(b));

		if (checkResult(result, false).isAllowed()) {
			JspWriterAccess.get().print(jw, b);
		}
	}

	@ObjectProxyMethod public void print(final char c) throws IOException {

		// The raw char is verified, while the write receives CharacterUtils.valueOf(c).
		final Result result = verifier.verify(c);

		if (checkResult(result, false).isAllowed()) {
			JspWriterAccess.get().print(jw, CharacterUtils.valueOf(c));
		}
	}

	@ObjectProxyMethod public void print(final int i) throws IOException {

		final Result result = verifier.verify(String.valueOf(i));

		if (checkResult(result, false).isAllowed()) {
			JspWriterAccess.get().print(jw, i);
		}
	}

	@ObjectProxyMethod public void print(final long l) throws IOException {

		final Result result = verifier.verify(String.valueOf(l));

		if (checkResult(result, false).isAllowed()) {
			JspWriterAccess.get().print(jw, l);
		}
	}

	@ObjectProxyMethod public void print(final float f) throws IOException {

		final Result result = verifier.verify(String.valueOf(f));

		if (checkResult(result, false).isAllowed()) {
			JspWriterAccess.get().print(jw, f);
		}
	}

	@ObjectProxyMethod public void print(final double d) throws IOException {

		final Result result = verifier.verify(String.valueOf(d));

		if (checkResult(result, false).isAllowed()) {
			JspWriterAccess.get().print(jw, d);
		}
	}

	@ObjectProxyMethod public void print(final char[] s) throws IOException {

		final Result result = verifier.verify(s);

		if (checkResult(result, false).isAllowed()) {
			JspWriterAccess.get().print(jw, s);
		}
	}

	@ObjectProxyMethod public void print(final String s) throws IOException {

		// String.valueOf turns a null s into "null", matching what print writes for a null String;
		// the original s is still what gets printed.
		final Result result = verifier.verify(String.valueOf(s));

		if (checkResult(result, false).isAllowed()) {
			JspWriterAccess.get().print(jw, s);
		}
	}

	@ObjectProxyMethod public void print(final Object obj) throws IOException {

		final Result result = verifier.verify(String.valueOf(obj));

		if (checkResult(result, false).isAllowed()) {
			JspWriterAccess.get().print(jw, obj);
		}
	}

	@ObjectProxyMethod public void println() throws IOException {
		// The no-argument println is gated only by the line separator check.
		if (verifyLineSeparator()) {
			JspWriterAccess.get().println(jw);
		}
	}

	@ObjectProxyMethod public void println(final boolean b) throws IOException {

		final Result result = verifier.verify(String.valueOf(b));

		// Unlike print, the value's result goes to verifyln(Result), whose answer gates the whole
		// call, the value and the line ending together.
		if (verifyln(result)) {
			JspWriterAccess.get().println(jw, b);
		}
	}

	@ObjectProxyMethod public void println(final char c) throws IOException {

		final Result result = verifier.verify(c);

		if (verifyln(result)) {
			JspWriterAccess.get().println(jw, CharacterUtils.valueOf(c));
		}
	}

	@ObjectProxyMethod public void println(final int i) throws IOException {

		final Result result = verifier.verify(String.valueOf(i));

		if (verifyln(result)) {
			JspWriterAccess.get().println(jw, i);
		}
	}

	@ObjectProxyMethod public void println(final long l) throws IOException {

		final Result result = verifier.verify(String.valueOf(l));

		if (verifyln(result)) {
			JspWriterAccess.get().println(jw, l);
		}
	}

	@ObjectProxyMethod public void println(final float f) throws IOException {

		final Result result = verifier.verify(String.valueOf(f));

		if (verifyln(result)) {
			JspWriterAccess.get().println(jw, f);
		}
	}

	@ObjectProxyMethod public void println(final double d) throws IOException {

		final Result result = verifier.verify(String.valueOf(d));

		if (verifyln(result)) {
			JspWriterAccess.get().println(jw, d);
		}
	}

	@ObjectProxyMethod public void println(final char[] s) throws IOException {

		final Result result = verifier.verify(s);

		if (verifyln(result)) {
			JspWriterAccess.get().println(jw, s);
		}
	}

	@ObjectProxyMethod public void println(final String s) throws IOException {

		final Result result = verifier.verify(String.valueOf(s));

		if (verifyln(result)) {
			JspWriterAccess.get().println(jw, s);
		}
	}

	@ObjectProxyMethod public void println(final Object obj) throws IOException {

		final Result result = verifier.verify(String.valueOf(obj));

		if (verifyln(result)) {
			JspWriterAccess.get().println(jw, obj);
		}
	}

	/*
	 *    JspCommonExtraWriter, ByteWriter
	 */

	@ObjectProxyMethod public void write(final byte[] b) throws IOException {

		// The single-argument byte form goes through the JspCommonExtraWriter accessor; the forms
		// with an encoding go through the ByteWriter accessor.
		if (verify(b)) {
			JspCommonExtraWriterAccess.get().write(jw, b);
		}
	}

	/**
	 * The bytes are checked whether or not an encoding is given, and a null array is passed
	 * through unchecked.
	 */
	@ObjectProxyMethod public void write(final byte[] b, final String encoding) throws IOException {

		if (b != null) {

			// All b.length bytes are checked as one block starting at index 0.
			final Result result = verifier.verify(b, 0, b.length);

			if (checkResult(result, false).isAllowed()) {
				ByteWriterAccess.get().write(jw, b, encoding);
			}

		} else {

			ByteWriterAccess.get().write(jw, b, encoding);
		}
	}

	@ObjectProxyMethod public void write(final Object buffer, final String encoding) throws IOException {

		// Only the buffer's remaining bytes, from position up to its limit, are checked. The
		// wrapped writer always receives the buffer itself, never the checked array.
		if (buffer != null) {

			int offset;
			int length = ByteBufferAccess.get().remaining(buffer);

			final byte[] data;

			if (ByteBufferAccess.get().hasArray(buffer)) {

				data = (byte[]) ByteBufferAccess.get().array(buffer);
				// An array-backed buffer is checked in place, starting at position plus
				// arrayOffset. For example, position 4 with arrayOffset 2 starts at index 6 and
				// covers remaining() bytes.
				offset = ByteBufferAccess.get().position(buffer) + ByteBufferAccess.get().arrayOffset(buffer);

			} else {

				// copy byte buffer data

				final int pos = ByteBufferAccess.get().position(buffer);

				// A buffer without an accessible array is copied so the byte-array verifier can
				// read it.
				data = new byte[length];

				// The bulk get advances the position by length, which is why the position is put
				// back before the buffer is passed on with its unread bytes intact.
				ByteBufferAccess.get().get(buffer, data);

				// restore byte buffer position

				ByteBufferAccess.get().position(buffer, pos);

				// the copied data starts at index 0
				offset = 0;
			}

			if (verify(data, offset, length)) {
				ByteWriterAccess.get().write(jw, buffer, encoding);
			}

		} else {

			ByteWriterAccess.get().write(jw, buffer, encoding);
		}
	}

	@ObjectProxyMethod public void setInitCharacterEncoding(final String defaultCharEnc, final boolean ignoreHeader) {
		// Passed through unchecked, like the BodyContent methods below.
		ByteWriterAccess.get().setInitCharacterEncoding(jw, defaultCharEnc, ignoreHeader);
	}


	/*
	 *    javax/servlet/jsp/tagext/BodyContent
	 */

	@ObjectProxyMethod public void clearBody() {
		// BodyContent operations delegate to the wrapped writer without any verification.
		BodyContentAccess.get().clearBody(jw);
	}

	/**
	 * Declared to return Object; the descriptor names the JspWriter return type this method stands
	 * for.
	 */
	@ObjectProxyMethod("getEnclosingWriter()Ljavax/servlet/jsp/JspWriter;")
	public Object getEnclosingWriter() {
		return BodyContentAccess.get().getEnclosingWriter(jw);
	}

	@ObjectProxyMethod public Object getReader() {
		return BodyContentAccess.get().getReader(jw);
	}

	@ObjectProxyMethod public String getString() {
		return BodyContentAccess.get().getString(jw);
	}

	@ObjectProxyMethod public void writeOut(final Object out) {
		BodyContentAccess.get().writeOut(jw, out);
	}

	/*
	 *    Helper methods
	 */

	private boolean verify(final char c) throws IOException {
		// Each verify overload runs the verifier on its input, passes the result to checkResult
		// with forceLog false, and returns whether the write may go ahead.
		return checkResult(verifier.verify(c), false).isAllowed();
	}

	private boolean verify(final String s) throws IOException {
		return checkResult(verifier.verify(s), false).isAllowed();
	}

	private boolean verify(final String s, int off, int len) throws IOException {
		return checkResult(verifier.verify(s, off, len), false).isAllowed();
	}

	private boolean verify(final CharSequence csq, int start, int end) throws IOException {
		return checkResult(verifier.verify(csq, start, end), false).isAllowed();
	}

	private boolean verify(final char[] cbuf, final int off, final int len) throws IOException {
		return checkResult(verifier.verify(cbuf, off, len), false).isAllowed();
	}

	private boolean verify(final char[] cbuf) throws IOException {
		return checkResult(verifier.verify(cbuf), false).isAllowed();
	}

	private boolean verify(final byte[] bbuf, final int off, final int len) throws IOException {
		return checkResult(verifier.verify(bbuf, off, len), false).isAllowed();
	}

	private boolean verify(final byte[] bbuf) throws IOException {
		return checkResult(verifier.verify(bbuf), false).isAllowed();
	}

	@Override protected boolean verifyLineSeparator() {

		// Verifies the separator given to the superclass at construction.
		final Result result = verifier.verify(lineSeparator);

		return checkResult(result, false).isAllowed();
	}

	private boolean verifyln(final String ln) throws IOException {
		// These overloads verify a value and pass its result on to verifyln(Result).
		return verifyln(verifier.verify(ln));
	}

	private boolean verifyln(final char ln) throws IOException {
		return verifyln(verifier.verify(ln));
	}

	private boolean verifyln(final char[] ln) throws IOException {
		return verifyln(verifier.verify(ln));
	}

	@Override protected void writeString(final String message) {
		try {
			// Writes message straight to the wrapped writer with no verification. The override
			// declares no checked exceptions, so an IOException is handed to
			// UnsafeUtils.throwException instead of being declared.
			JspWriterAccess.get().write(jw, message);
		} catch (IOException cause) {
			UnsafeUtils.throwException(cause);
		}
	}

}
