/*
 * Adds the BufferedReader methods readLine and lines to the Reader proxy, calling them on the
 * wrapped reader and routing their results through the inherited handler. The private constructor
 * presents the BufferedReader class name to SecureReaderProxy.
 */
package valvirel.core.security.io;

import valvirel.core.proxies.ObjectProxyMethod;
import valvirel.core.utils.MegamorphicMethod;

public class SecureBufferedReaderProxy extends SecureReaderProxy {
    private static final String BUFFERED_READER_FQN = "java.io.BufferedReader";

    private static final MegamorphicMethod<String> bufferedReader_readLine = new MegamorphicMethod<>("java/io/BufferedReader.readLine()Ljava/lang/String;");
    private static final MegamorphicMethod<Object> bufferedReader_lines = new MegamorphicMethod<>("java/io/BufferedReader.lines()Ljava/util/stream/Stream;");

    public SecureBufferedReaderProxy(Object bufferedReader) {
        this(bufferedReader, BUFFERED_READER_FQN);
    }

    private SecureBufferedReaderProxy(Object bufferedReader, String fqn) {
        super(bufferedReader, fqn);
    }

    @ObjectProxyMethod("readLine()Ljava/lang/String;")
    public String readLine() throws Exception {
        // line is null once the reader is exhausted, and handleLine receives that null too.
        final String line = bufferedReader_readLine.invokeString(reader);

        return securityHandler.handleLine(line);
    }

    @ObjectProxyMethod("lines()Ljava/util/stream/Stream;")
    public Object lines() throws Exception {
        // handleLines returns the Stream as given, so lines pulled from it later do not pass
        // through handleLine.
        final Object stream = bufferedReader_lines.invoke(reader);

        return securityHandler.handleLines(stream);
    }
}
