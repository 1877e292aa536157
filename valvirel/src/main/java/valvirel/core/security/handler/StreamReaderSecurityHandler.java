/*
 * Takes each value a proxied stream or reader has just produced and returns it unchanged, after
 * handing some of them to an external XML entity check and, for whole lines, also a multipart data
 * check. Each handler builds its own pair of check objects. Any exception from a check propagates
 * before the value reaches the proxy's caller.
 */
package valvirel.core.security.handler;

import java.io.IOException;
import java.nio.CharBuffer;

import valvirel.core.security.check.ExternalXmlEntityIOCheck;
import valvirel.core.security.check.MultipartDataIOCheck;

public final class StreamReaderSecurityHandler {
    private final ExternalXmlEntityIOCheck externalXmlEntityIOCheck;
    private final MultipartDataIOCheck multipartDataIOCheck;

    public StreamReaderSecurityHandler() {
        this.externalXmlEntityIOCheck = new ExternalXmlEntityIOCheck();
        this.multipartDataIOCheck = new MultipartDataIOCheck();
    }

    // read()I
    public int handle(final Object inputStreamOrReader, final int read)
            throws IOException {

        // read is the single value from read(), or -1 at end of stream, and is checked as is.
        externalXmlEntityIOCheck.check(read);

        return read;
    }

    public int handle(final int count, final CharBuffer charBuffer)
            throws IOException {

        return count;
    }

    // Reader: read([C)I
    public int handle(final int count, final char[] chars)
            throws IOException {

        return count;
    }

    // Reader: read([CII)I
    public int handle(final int count, final char[] chars, final int offset, final int length)
            throws IOException {

        // The check receives the filled count along with offset and length; by the Reader contract
        // count is -1 at end of stream and never exceeds length.
        externalXmlEntityIOCheck.check(count, chars, offset, length);

        return count;
    }

    // BufferedReader: readLine()Ljava/lang/String;
    public String handleLine (final String line)
            throws IOException {

        // The entity check runs first, so if it throws, the multipart check never sees the line;
        // line is null at end of stream and reaches both checks that way.
        externalXmlEntityIOCheck.checkLine(line);

        multipartDataIOCheck.checkLine(line);

        return line;
    }

    // BufferedReader: lines()Ljava/util/stream/Stream;
    public Object handleLines (final Object stream)
            throws IOException {

        return stream;
    }

    // read([B)I
    public int handle(final int count, final byte[] bytes)
            throws IOException {

        return count;
    }

    // read([BII)I
    public int handle(final int count, final byte[] bytes, final int offset, final int length)
            throws IOException {

        externalXmlEntityIOCheck.check(count, bytes, offset, length);

        return count;
    }

    // ServletInputStream: readLine([BII)I
    public int handleLine(final int count, final byte[] bytes, final int offset, final int length)
            throws IOException {

        // count comes from ServletInputStream.readLine and is -1 at end of stream; the checks run
        // in the same order as for String lines.
        externalXmlEntityIOCheck.checkLine(count, bytes, offset, length);

        multipartDataIOCheck.checkLine(count, bytes, offset, length);

        return count;
    }
}
