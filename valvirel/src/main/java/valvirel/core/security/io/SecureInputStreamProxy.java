/*
 * Stands in for an InputStream. Each method calls the same-named InputStream method on the wrapped
 * object through a static MegamorphicMethod. The three read methods pass their results through a
 * StreamReaderSecurityHandler, and the rest forward theirs untouched. The package-private
 * constructor lets SecureServletInputStreamProxy present its own class name.
 */
package valvirel.core.security.io;

import java.util.regex.Pattern;

import valvirel.core.proxies.ObjectProxy;
import valvirel.core.proxies.ObjectProxyMethod;
import valvirel.core.security.handler.StreamReaderSecurityHandler;
import valvirel.core.utils.MegamorphicMethod;

public class SecureInputStreamProxy
        extends ObjectProxy {
    /**
     * The pattern needs a lower-case package prefix, then SecureInputStreamProxy$Proxy and digits.
     * valvirel.core.security.io.SecureInputStreamProxy$Proxy3 matches.
     * SecureServletInputStreamProxy$Proxy3 does not, because its capitals fall outside [a-z.]. A
     * name with no package never matches.
     */
    private static final Pattern SECURE_INPUT_STREAM_PROXY_PTRN = Pattern.compile("^([a-z.]+)SecureInputStreamProxy\\$Proxy\\d+$");

    private static final String INPUT_STREAM_FQN = "java.io.InputStream";

    /**
     * Held here as well as given to ObjectProxy, so the forwarding methods and the servlet
     * subclass can call the wrapped stream directly.
     */
    protected final Object inputStream;
    protected final StreamReaderSecurityHandler streamReaderSecurityHandler;

    public SecureInputStreamProxy(final Object inputStream) {
        this(inputStream, INPUT_STREAM_FQN);
    }

    SecureInputStreamProxy(final Object inputStream, final String fqn) {
        super(inputStream, fqn);
        this.inputStream = inputStream;
        // Each proxy gets its own handler, so the check objects inside it belong to this stream
        // alone.
        this.streamReaderSecurityHandler = new StreamReaderSecurityHandler();
    }

    public static boolean isInstanceOfSecureInputStreamProxy(final Object object) {
        if (object == null) {
            return false;
        }

        // Only the runtime class name is tested, so the result depends on the name and not on the
        // class hierarchy.
        final String className = object.getClass().getName();

        return SECURE_INPUT_STREAM_PROXY_PTRN.matcher(className).matches();
    }

    private static final MegamorphicMethod<Integer> INPUTSTREAM_READ = new MegamorphicMethod<>("java/io/InputStream.read()I");
    @ObjectProxyMethod
    public int read() throws Exception {
        // The wrapped read runs first, and its value is returned only if the handler's checks do
        // not throw; -1 at end of stream is handed over as well.
        return streamReaderSecurityHandler.handle(inputStream, INPUTSTREAM_READ.invokeInt(inputStream));
    }

    private static final MegamorphicMethod<Integer> INPUTSTREAM_READ_BYTES = new MegamorphicMethod<>("java/io/InputStream.read([B)I");
    @ObjectProxyMethod
    public int read(final byte[] bytes) throws Exception {
        return streamReaderSecurityHandler.handle(INPUTSTREAM_READ_BYTES.invokeInt(inputStream, bytes), bytes);
    }

    private static final MegamorphicMethod<Integer> INPUTSTREAM_READ_BYTES_OFF_LEN = new MegamorphicMethod<>("java/io/InputStream.read([BII)I");
    @ObjectProxyMethod
    public int read(final byte[] bytes, final int offset, final int length) throws Exception {
        // The handler gets the actual count rather than length, together with the window the
        // stream wrote into.
        return streamReaderSecurityHandler.handle(INPUTSTREAM_READ_BYTES_OFF_LEN.invokeInt(inputStream, bytes, offset, length), bytes, offset, length);
    }

    private static final MegamorphicMethod<Integer> INPUTSTREAM_AVAILABLE = new MegamorphicMethod<>("java/io/InputStream.available()I");
    @ObjectProxyMethod
    public int available() throws Exception {
        return INPUTSTREAM_AVAILABLE.invokeInt(inputStream);
    }

    private static final MegamorphicMethod<Void> INPUTSTREAM_CLOSE = new MegamorphicMethod<>("java/io/InputStream.close()V");
    @ObjectProxyMethod
    public void close() throws Exception {
        INPUTSTREAM_CLOSE.invoke(inputStream);
    }

    private static final MegamorphicMethod<Void> INPUTSTREAM_MARK = new MegamorphicMethod<>("java/io/InputStream.mark(I)V");
    @ObjectProxyMethod
    public void mark(final int readAheadLimit) {
        INPUTSTREAM_MARK.invoke(inputStream, readAheadLimit);
    }

    private static final MegamorphicMethod<Boolean> INPUTSTREAM_MARKSUPPORTED = new MegamorphicMethod<>("java/io/InputStream.markSupported()Z");
    @ObjectProxyMethod
    public boolean markSupported() {
        return INPUTSTREAM_MARKSUPPORTED.invokeBoolean(inputStream);
    }

    private static final MegamorphicMethod<Void> INPUTSTREAM_RESET = new MegamorphicMethod<>("java/io/InputStream.reset()V");
    @ObjectProxyMethod
    public void reset() throws Exception {
        INPUTSTREAM_RESET.invoke(inputStream);
    }

    private static final MegamorphicMethod<Void> INPUTSTREAM_SKIP = new MegamorphicMethod<>("java/io/InputStream.skip(J)J");
    @ObjectProxyMethod
    public long skip(final long n) throws Exception {
        return INPUTSTREAM_SKIP.invokeLong(inputStream, n);
    }


}
