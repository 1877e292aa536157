/*
 * Defines the hooks a check receives for char-based Reader reads and byte-based InputStream reads,
 * where c or n carries the read result. Shared helpers treat -1 or a null line as end of stream,
 * and each implementation decides when to call performSecurityCheck.
 */
package valvirel.core.security.check;

import java.io.IOException;
import java.nio.CharBuffer;

public abstract class IOCheck {

    protected static final int END_OF_STREAM = -1;

    /**
     * The shown implementations abort the read by throwing IOException from here.
     */
    abstract void performSecurityCheck() throws IOException;

    // Reader methods
    abstract void check(int c) throws IOException;
    abstract void check(int n, char[] cbuf) throws IOException;
    abstract void check(int n, CharBuffer cbuf) throws IOException;
    abstract void check(int n, char[] cbuf, int arrayOffset, int arrayLen) throws IOException;
    abstract void checkLine(String line) throws IOException;
    abstract void checkLines(Object o) throws IOException;

    // InputStream methods
    abstract void check(int n, byte[] buffer) throws IOException;
    abstract void check(int n, byte[] buffer, int offset, int length) throws IOException;
    abstract void checkLine(int n, byte[] buffer, int offset, int length) throws IOException;

    /**
     * Matches the -1 that read methods return when no data is left.
     */
    protected static boolean hasStreamEnded(int codeAtIdx) {
        return END_OF_STREAM == codeAtIdx;
    }

    protected static boolean hasStreamEnded(String line) {
        return null == line;
    }
}
