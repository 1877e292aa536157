/*
 * Gates socket operations through an allow-or-deny policy. Each static hook is annotated with a
 * java.net method of ServerSocket, Socket or DatagramSocket. It pulls the address and port out of
 * its arguments and asks one of four abstract event methods on a shared instance whether to go on.
 * A true answer makes the hook return null. A false one throws a BindException reading "Address
 * already in use" for bind checks, or a plain IOException reading "Connection refused" for connect
 * checks. The shared instance is the first subclass constructed, and since hooks use it without a
 * null check, one must exist before any hooked call.
 */
package valvirel.core.trampolines;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;

import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.InvokeHookFor;

public abstract class NetworkTrampoline extends BootstrapTrampoline {
    protected NetworkTrampoline() {
        // Only the first instance is kept; subclasses constructed later do not replace it.
        if (impl == null) impl = this;
    }

    /// bootstrap part

    private static NetworkTrampoline impl;

    /**
     * Each returns true to allow. ServerSocket binds and the pre-accept check use serverBindEvent,
     * while Socket and DatagramSocket binds and the local side of Socket.connect use bindEvent.
     */
    protected abstract boolean serverBindEvent(InetAddress addr, int port);
    protected abstract boolean acceptEvent(InetAddress addr, int port);
    protected abstract boolean connectEvent(InetAddress addr, int port);
    protected abstract boolean bindEvent(InetAddress addr, int port);

    private static IOException makeConnectException() {
        return new IOException("Connection refused");
    }

    private static IOException makeBindException() {
        return new BindException("Address already in use");
    }

    /**
     * A null or non-InetSocketAddress argument fails the instanceof test and yields a null
     * address, and getPort below yields 0 for the same inputs.
     */
    private static InetAddress getAddress(SocketAddress addr) {
        if (addr instanceof InetSocketAddress)
            return ((InetSocketAddress) addr).getAddress();
        else return null;
    }

    private static int getPort(SocketAddress addr) {
        if (addr instanceof InetSocketAddress)
            return ((InetSocketAddress) addr).getPort();
        else return 0;
    }

    /**
     * Socket.getLocalPort returns -1 for an unbound socket, and clamping turns that into 0, so an
     * unbound socket reports port 0 to bindEvent, matching getPort's fallback.
     */
    private static int getLocalPort(Socket socket) {
        return Math.max(socket.getLocalPort(), 0);
    }

    @EnterHookFor(method = "java/net/ServerSocket.bind(Ljava/net/SocketAddress;)V")
    public static Object bind(Object _this, ServerSocket socket, SocketAddress addr) throws IOException {
        if (impl.serverBindEvent(getAddress(addr), getPort(addr)))
            return null;
        else throw makeBindException();
    }

    @EnterHookFor(method = "java/net/ServerSocket.bind(Ljava/net/SocketAddress;I)V")
    public static Object bind(Object _this, ServerSocket socket, SocketAddress addr, int backlog) throws IOException {
        if (impl.serverBindEvent(getAddress(addr), getPort(addr)))
            return null;
        else throw makeBindException();
    }

    @InvokeHookFor(method = "java/net/ServerSocket.accept()Ljava/net/Socket;")
    public static Socket accept(ServerSocket _this) throws IOException {
        // Unlike the enter hooks, this replaces the call: it first rechecks the server's own bound
        // address and local port, then performs the real accept itself.
        if (!impl.serverBindEvent(_this.getInetAddress(), _this.getLocalPort())) {
            throw makeBindException();
        }

        // keep accepting until a connection is allowed; rejected ones are closed
        for (;;) {
            Socket socket = _this.accept();

            // The check receives the peer's address but the accepted socket's local port.
            if (impl.acceptEvent(socket.getInetAddress(), socket.getLocalPort())) {
                return socket;
            }

            // Close failures are swallowed so a rejected connection never ends the loop; only an
            // exception thrown by accept itself leaves it.
            try { socket.close(); } catch (IOException ignored) {}
        }
    }

    @EnterHookFor(method = "java/net/Socket.bind(Ljava/net/SocketAddress;)V")
    public static Object bind(Object _this, Socket socket, SocketAddress addr) throws IOException {
        if (impl.bindEvent(getAddress(addr), getPort(addr)))
            return null;
        else throw makeBindException();
    }

    @EnterHookFor(method = "java/net/Socket.connect(Ljava/net/SocketAddress;)V")
    public static Object connect(Object _this, Socket socket, SocketAddress addr) throws IOException {
        // The local endpoint is checked before the destination, so a refused local side fails with
        // a bind error even when the destination would be allowed; the timeout overload below
        // keeps the same order.
        if (impl.bindEvent(socket.getLocalAddress(), getLocalPort(socket))) {
            if (impl.connectEvent(getAddress(addr), getPort(addr))) {
                return null;
            }
            else throw makeConnectException();
        } else throw makeBindException();
    }

    @EnterHookFor(method = "java/net/Socket.connect(Ljava/net/SocketAddress;I)V")
    public static Object connect(Object _this, Socket socket, SocketAddress addr, int timeout) throws IOException {
        if (impl.bindEvent(socket.getLocalAddress(), getLocalPort(socket))) {
            if (impl.connectEvent(getAddress(addr), getPort(addr))) {
                return null;
            }
            else throw makeConnectException();
        } else throw makeBindException();
    }

    @EnterHookFor(method = "java/net/DatagramSocket.<init>(I)V")
    public static Object init(Object _this, DatagramSocket socket, int port) throws IOException {
        // The port-only constructor has no address to report, so bindEvent receives null.
        if (impl.bindEvent(null, port))
            return null;
        else throw makeBindException();
    }

    @EnterHookFor(method = "java/net/DatagramSocket.<init>(ILjava/net/InetAddress;)V")
    public static Object init(Object _this, DatagramSocket socket, int port, InetAddress addr) throws IOException {
        if (impl.bindEvent(addr, port))
            return null;
        else throw makeBindException();
    }

    @EnterHookFor(method = "java/net/DatagramSocket.<init>(Ljava/net/SocketAddress;)V")
    public static Object init(Object _this, DatagramSocket socket, SocketAddress addr) throws IOException {
        if (impl.bindEvent(getAddress(addr), getPort(addr)))
            return null;
        else throw makeBindException();
    }

    @EnterHookFor(method = "java/net/DatagramSocket.bind(Ljava/net/SocketAddress;)V")
    public static Object bind(Object _this, DatagramSocket socket, SocketAddress addr) throws IOException {
        if (impl.bindEvent(getAddress(addr), getPort(addr)))
            return null;
        else throw makeBindException();
    }

    @EnterHookFor(method = "java/net/DatagramSocket.connect(Ljava/net/InetAddress;I)V")
    public static Object connect(Object _this, DatagramSocket socket, InetAddress addr, int port) throws IOException {
        // Unlike Socket.connect, DatagramSocket connects skip the local bindEvent check and
        // consult only connectEvent.
        if (impl.connectEvent(addr, port))
            return null;
        else throw makeConnectException();
    }

    @EnterHookFor(method = "java/net/DatagramSocket.connect(Ljava/net/SocketAddress;)V")
    public static Object connect(Object _this, DatagramSocket socket, SocketAddress addr) throws IOException {
        if (impl.connectEvent(getAddress(addr), getPort(addr)))
            return null;
        else throw makeConnectException();
    }
}
