/*
 * Stands in for a java.io.Reader. Each method calls the same-named Reader method on the wrapped
 * object through a static MegamorphicMethod. The read results pass through a
 * StreamReaderSecurityHandler before they are returned, while close, mark, ready, reset and skip
 * forward directly. The CharBuffer read is served here through the checked array read. Subclasses
 * use the package-private constructor to present another class name while sharing the reader and
 * handler fields.
 */
package valvirel.core.security.io;

import java.nio.CharBuffer;
import java.util.regex.Pattern;

import valvirel.core.proxies.ObjectProxy;
import valvirel.core.proxies.ObjectProxyMethod;
import valvirel.core.security.handler.StreamReaderSecurityHandler;
import valvirel.core.utils.MegamorphicMethod;

public class SecureReaderProxy extends ObjectProxy {
    /**
     * Accepts names like valvirel.core.security.io.SecureReaderProxy$Proxy7.
     * SecureBufferedReaderProxy$Proxy7 does not match, because SecureReaderProxy never follows a
     * lower-case prefix in that name.
     */
    private static final Pattern SECURE_READER_PROXY_PTRN = Pattern.compile("^([a-z.]+)SecureReaderProxy\\$Proxy\\d+$");

    private static final String READER_FQN = "java.io.Reader";

    protected final Object reader;
    protected final StreamReaderSecurityHandler securityHandler;


    public SecureReaderProxy(final Object reader) {
        this(reader, READER_FQN);
    }

    SecureReaderProxy(Object reader, String fqn) {
        super(reader, fqn);
        this.reader = reader;
        // The handler is built per proxy, so its check objects are not shared with any other
        // reader.
        this.securityHandler = new StreamReaderSecurityHandler();
    }

    public static boolean isInstanceOfSecureReaderProxy(Object object) {
        if (object == null) {
            return false;
        }

        final String className = object.getClass().getName();

        // Only the runtime class name is compared, so any class with a matching name counts,
        // whatever its type.
        return SECURE_READER_PROXY_PTRN.matcher(className).matches();
    }

    private static final MegamorphicMethod<Integer> READER_READ = new MegamorphicMethod<>("java/io/Reader.read()I");
    @ObjectProxyMethod
    public int read() throws Exception {
        // The wrapped reader's single char, or -1 at end of stream, goes to the handler before it
        // is returned.
        return securityHandler.handle(reader, READER_READ.invokeInt(reader));
    }

    @ObjectProxyMethod
    public int read(Object charBuffer) throws Exception {
        // CharBuffer reads go through the checked offset and length read, then fill the buffer.
        final CharBuffer target = (CharBuffer) charBuffer;
        // The temporary array is sized to the buffer's remaining space, so no more can be read
        // than fits. With 10 chars remaining, at most 10 are read and put. With none remaining,
        // the array is empty and a read of length 0 is requested.
        final char[] cbuf = new char[target.remaining()];
        final int n = read(cbuf, 0, cbuf.length);
        // On -1 or 0 the buffer is left untouched; otherwise put copies n chars and advances the
        // position by n.
        if (n > 0) {
            target.put(cbuf, 0, n);
        }
        return n;
    }

    private static final MegamorphicMethod<Integer> READER_READ_CHARS = new MegamorphicMethod<>("java/io/Reader.read([C)I");
    @ObjectProxyMethod
    public int read(char cbuf[]) throws Exception {
        return securityHandler.handle(READER_READ_CHARS.invokeInt(reader, cbuf), cbuf);
    }

    private static final MegamorphicMethod<Integer> READER_READ_CHARS_OFF_LEN = new MegamorphicMethod<>("java/io/Reader.read([CII)I");
    @ObjectProxyMethod
    public int read(char cbuf[], int off, int len) throws Exception {
        // count, not len, tells the handler how many chars were filled starting at off.
        return securityHandler.handle(READER_READ_CHARS_OFF_LEN.invokeInt(reader, cbuf, off, len), cbuf, off, len);
    }

    private static final MegamorphicMethod<Void> READER_CLOSE = new MegamorphicMethod<>("java/io/Reader.close()V");
    @ObjectProxyMethod
    public void close() throws Exception {
        READER_CLOSE.invoke(reader);
    }

    private static final MegamorphicMethod<Void> READER_MARK = new MegamorphicMethod<>("java/io/Reader.mark(I)V");
    @ObjectProxyMethod
    public void mark(final int readAheadLimit) throws Exception {
        READER_MARK.invoke(reader, readAheadLimit);
    }

    private static final MegamorphicMethod<Boolean> READER_MARKSUPPORTED = new MegamorphicMethod<>("java/io/Reader.markSupported()Z");
    @ObjectProxyMethod
    public boolean markSupported() {
        return READER_MARKSUPPORTED.invokeBoolean(reader);
    }

    private static final MegamorphicMethod<Boolean> READER_READY = new MegamorphicMethod<>("java/io/Reader.ready()Z");
    @ObjectProxyMethod
    public boolean ready() throws Exception {
        return READER_READY.invokeBoolean(reader);
    }

    private static final MegamorphicMethod<Void> READER_RESET = new MegamorphicMethod<>("java/io/Reader.reset()V");
    @ObjectProxyMethod
    public void reset() throws Exception {
        READER_RESET.invoke(reader);
    }

    private static final MegamorphicMethod<Void> READER_SKIP = new MegamorphicMethod<>("java/io/Reader.skip(J)J");
    @ObjectProxyMethod
    public long skip(final long n) throws Exception {
        return READER_SKIP.invokeLong(reader, n);
    }
}
