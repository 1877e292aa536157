/*
 * Extends the InputStream proxy for a servlet input stream, presenting the ServletInputStream
 * class name. It adds readLine, isFinished, isReady and setReadListener, each forwarded to the
 * wrapped stream. Only readLine routes its result through the inherited handler, as a line. The
 * inherited read methods keep their own checks.
 */
package valvirel.core.security.io;

import java.io.IOException;
import java.io.InputStream;

import valvirel.core.proxies.ObjectProxyMethod;
import valvirel.core.utils.MegamorphicMethod;

public class SecureServletInputStreamProxy
        extends SecureInputStreamProxy {
    private static final String SERVLET_INPUT_STREAM_FQN = "javax.servlet.ServletInputStream";

    private static final MegamorphicMethod<Object> servletInputStream_readLine = new MegamorphicMethod<>("javax/servlet/ServletInputStream.readLine([BII)I");
    private static final MegamorphicMethod<Object> servletInputStream_isFinished = new MegamorphicMethod<>("javax/servlet/ServletInputStream.isFinished()Z");
    private static final MegamorphicMethod<Object> servletInputStream_isReady = new MegamorphicMethod<>("javax/servlet/ServletInputStream.isReady()Z");
    private static final MegamorphicMethod<Object> servletInputStream_setReadListener = new MegamorphicMethod<>("javax/servlet/ServletInputStream.setReadListener(Ljavax/servlet/ReadListener;)V");

    public SecureServletInputStreamProxy(final InputStream inputStream) {
        this(inputStream, SERVLET_INPUT_STREAM_FQN);
    }

    private SecureServletInputStreamProxy(final InputStream inputStream, final String fqn) {
        super(inputStream, fqn);
    }

    @ObjectProxyMethod
    public int readLine(final byte[] bytes, final int offset, final int length) throws IOException {
        // count is the number of bytes written from offset, including the newline when it fits
        // within length, or -1 at end of stream. The handler receives it with the same window.
        final int count = servletInputStream_readLine.invokeInt(inputStream, bytes, offset, length);

        return streamReaderSecurityHandler.handleLine(count, bytes, offset, length);
    }

    @ObjectProxyMethod
    public boolean isFinished() {
        // Forwarded directly, with no handler involved; isReady and setReadListener below work the
        // same way.
        return servletInputStream_isFinished.invokeBoolean(inputStream);
    }

    @ObjectProxyMethod
    public boolean isReady() {
        return servletInputStream_isReady.invokeBoolean(inputStream);
    }

    @ObjectProxyMethod("setReadListener(Ljavax/servlet/ReadListener;)V")
    public void setReadListener(final Object readListener) {
        // The parameter is typed Object, so the annotation's descriptor carries the servlet
        // ReadListener type that the Java signature does not show.
        servletInputStream_setReadListener.invoke(inputStream, readListener);
    }
}
