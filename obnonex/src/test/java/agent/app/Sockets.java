package agent.app;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * For each port named by an argument: binds a server socket on the loopback address, connects to
 * it and accepts the connection (waiting two seconds at most), and prints what happened.
 */
public class Sockets {

    /**
     * A non-numeric argument throws NumberFormatException out of main, so later ports are not
     * tried.
     */
    public static void main(String[] args) {
        final InetAddress loopback = InetAddress.getLoopbackAddress();
        for (String arg : args) {
            final int port = Integer.parseInt(arg);
            try (ServerSocket server = new ServerSocket()) {
                server.bind(new InetSocketAddress(loopback, port));
                // Without this timeout accept() could block forever; with it, accept() throws
                // after 2000 ms instead.
                server.setSoTimeout(2000);
                try (Socket client = new Socket()) {
                    // The connect can finish before accept() is called because the server socket
                    // queues the connection.
                    client.connect(new InetSocketAddress(loopback, port), 2000);
                    try (Socket accepted = server.accept()) {
                        System.out.println("accepted " + port);
                    } catch (IOException e) {
                        System.out.println("accept " + port + " refused: " + e);
                    }
                } catch (IOException e) {
                    System.out.println("connect " + port + " refused: " + e);
                }
            } catch (IOException e) {
                System.out.println("bind " + port + " refused: " + e);
            }
        }
    }
}
