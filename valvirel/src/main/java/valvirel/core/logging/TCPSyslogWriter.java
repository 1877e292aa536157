package valvirel.core.logging;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The TCP counterpart of log4j's SyslogWriter: a writer over a TCP connection to the syslog host
 * given as "tcp:host:port". Each write is sent at once (the appender never flushes); the
 * connection is opened on the first write and opened again on the write after a failure.
 */
class TCPSyslogWriter extends Writer {

    private static final String TCP_PREFIX = "tcp:";

    /**
     * Bounds only the connect; writes on an open connection have no timeout.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 10000;

    private final String host;

    private final int port;

    private Socket socket;

    private OutputStream out;

    /**
     * @param syslogHost "tcp:host:port", as validated by the log configuration.
     */
    TCPSyslogWriter(final String syslogHost) {
        final String hostAndPort = syslogHost.substring(TCP_PREFIX.length());
        // The port follows the last colon, so everything before it is the host, e.g.
        // "tcp:loghost:514" gives "loghost" and 514.
        final int colon = hostAndPort.lastIndexOf(':');
        this.host = hostAndPort.substring(0, colon);
        this.port = Integer.parseInt(hostAndPort.substring(colon + 1));
    }

    @Override
    public synchronized void write(final char[] buf, final int off, final int len) throws IOException {
        // Bytes of the platform default charset, as log4j's SyslogWriter sends them.
        final byte[] bytes = new String(buf, off, len).getBytes();
        try {
            if (out == null) {
                connect();
            }
            // out is null until a connect succeeds, so this write reconnects after any earlier
            // failure.
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            // Dropping the socket makes the next write reconnect; the failed text is not sent
            // again.
            close();
            throw e;
        }
    }

    @Override
    public synchronized void flush() throws IOException {
        if (out != null) {
            out.flush();
        }
    }

    @Override
    public synchronized void close() {
        // The fields are cleared before the socket is closed, so a second close does nothing.
        final Socket s = socket;
        socket = null;
        out = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignore) {
                // already closed
            }
        }
    }

    private void connect() throws IOException {
        final Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MILLIS);
            out = s.getOutputStream();
            // Both fields are set only after the connect succeeds; a failed connect closes the
            // unconnected socket.
            socket = s;
        } catch (IOException e) {
            s.close();
            throw e;
        }
    }
}
