package obnonex.relay;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

import obnonex.connectivity.CustomTrustStoreReader;
import obnonex.connectivity.MessageTransporter;
import obnonex.safezone.Configuration;

/**
 * This class pipes through a socket connection to another host and port, plain or via SSL. It provides the necessary TCP
 * connectivity (including handling the SSL handshake) necessary to allow an agent to connect to a controller.
 * <p/>
 * HTTP is also supported, by rewriting the Host HTTP header of the first HTTP request before proxying any subsequent
 * communications back and forth.
 */
final class RelayChannel implements Runnable {

  private static final boolean DEBUG = Boolean.getBoolean("oceanic.debug.mc");
  private static final int     BUFFER_SIZE = 1024 * 4;

  static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");

  private final String relayToHost;
  private final int relayToPort;
  private final int listenPort;
  private final boolean isSecure;
  private final String trustStore;
  private final String trustStorePassword;
  private final boolean sslCertificateValidation;
  private SocketFactory cachedSSLSocketFactory;
  private ServerSocket serverSocket;

  /*
   *
   * Valid values for the target host can be a Hostname (DNS)
   * or IP address (both v4 or v6)
   *
   */
  RelayChannel(String relayToHost, int relayToPort, int listenPort, boolean isSecure, String trustStore, String trustStorePassword, boolean sslCertificateValidation) {
    this.relayToHost = relayToHost;
    this.relayToPort = relayToPort;
    this.listenPort = listenPort;
    this.isSecure = isSecure;
    this.trustStore = trustStore;
    this.trustStorePassword = trustStorePassword;
    this.sslCertificateValidation = sslCertificateValidation;
  }

  /**
   * Each accept gets its own transfer threads, so this loop never ends; acceptAgentRequest catches
   * its own failures.
   */
  public void run() {
    while (true) {
      acceptAgentRequest();
    }
  }

  private Socket connectToDestination() throws Exception {
    if (isSecure) {
      return getCachedSSLSocketFactory().createSocket(relayToHost, relayToPort);
    }
    debug("Connecting to " + relayToHost + ":" + relayToPort + " using plain socket.");
    return new Socket(relayToHost, relayToPort);
  }

  private SocketFactory getCachedSSLSocketFactory() throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
    // The factory is built lazily and kept without locking; creating it twice only duplicates
    // work.
    if (cachedSSLSocketFactory == null) {
      cachedSSLSocketFactory = selectSSLSocketFactory();
    }
    return cachedSSLSocketFactory;
  }

  private SocketFactory selectSSLSocketFactory() throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
    // A configured trust store takes precedence over the certificate-validation flag.
    if (useObnonexTrustStore()) {
      debug("Connecting to " + relayToHost + ":" + relayToPort + " using secure socket with custom trust store.");
      return new CustomTrustStoreReader(trustStore, trustStorePassword).createSslSocketFactory();
    }
    if (sslCertificateValidation) {
      debug("Connecting to " + relayToHost + ":" + relayToPort + " using secure socket.");
      return SSLSocketFactory.getDefault();
    }
    debug("Connecting to " + relayToHost + ":" + relayToPort + " using secure socket without certificate validation.");
    return MessageTransporter.makeTrustAllSSLSocketFactory();
  }

  private boolean useObnonexTrustStore() {
    return trustStore != null;
  }

  boolean createServerSocket() {
    try {
      // The listener binds to the IPv4 loopback address only, with a backlog of 50, so only local
      // clients can connect.
      serverSocket = new ServerSocket(listenPort, 50, InetAddress.getByAddress(new byte[]{127,0,0,1}));
      return true;
    } catch (Throwable t) {
      t.printStackTrace(Configuration.getSystemErr());
      return false;
    }
  }

  boolean testConnectivity() {
    boolean connected = false;
    try {
      Socket test = connectToDestination();
      // Any exception while connecting leaves connected false, so an unreachable destination fails
      // the test.
      connected = test.isConnected();
      test.close();
    } catch(Exception e) {
      e.printStackTrace();
    }
    debug("Connectivity test to " + relayToHost + ":" + relayToPort + (connected ? " passed." : " failed"));
    return connected;
  }

  void acceptAgentRequest() {
    // Use as placeholders so they can be closed if things go wrong.
    // Only care if one of the transport threads has not already closed this.
    SocketInfo  frontEndInfo = null;
    SocketInfo backEndInfo   = null;
    try {
      // A destination connection is opened only after an agent connects, so each agent gets its
      // own destination socket.
      Socket frontEnd = serverSocket.accept();
      frontEndInfo = new SocketInfo(frontEnd);
      Socket backEnd = connectToDestination();
      if (DEBUG) {
        debug("Binding to " + relayToHost + ":" + relayToPort + " was successful.");
        debug("    agent side connected: " + frontEnd.isConnected());
        debug("    destination side connected: " + backEnd.isConnected());
        debug("    connected to port: " + backEnd.getPort() + " Next, is data transfer.");
      }

      backEndInfo  = new SocketInfo(backEnd);

      // the agent-to-destination transfer rewrites the HTTP Host header.
      Thread frontToBack = new Thread(new SocketTransferWithHttpHeaderRewrite(frontEndInfo, backEndInfo, originalHttpHeaderDestinationHost(), updatedHttpHeaderDestinationHost()));
      // Daemon transfer threads do not keep the JVM alive once the non-daemon threads end.
      frontToBack.setDaemon(true);
      frontToBack.start();
      Thread backToFront = new Thread(new SocketTransfer(backEndInfo,  frontEndInfo));
      backToFront.setDaemon(true);
      backToFront.start();

    } catch(Throwable t) {
      debug(t);
      // Only sockets already wrapped are closed here; the agent's socket is wrapped as soon as it
      // is accepted.
      if (frontEndInfo != null)
        frontEndInfo.close();
      if (backEndInfo != null)
        backEndInfo.close();

      // protection to potentially stop spinning in a tight loop
      try {
        // The pause stops a repeating failure, such as an unreachable destination, from spinning
        // the accept loop.
        Thread.sleep(1000);
      } catch(InterruptedException e) {
        // don't propagate interrupt
      }
    }
  }

  private String updatedHttpHeaderDestinationHost() {
    return "Host: " + relayToHost + ":" + relayToPort;
  }

  private String originalHttpHeaderDestinationHost() {
    // The agent addresses the relay as localhost on the listening port; only this exact Host text
    // is rewritten.
    return "Host: localhost:" + listenPort;
  }


  private static void debug(String message) {
    if (DEBUG) {
      Configuration.getSystemOut().println(message);
      Configuration.getSystemOut().flush();
    }
  }

  private static void debug(Throwable t) {
    if (DEBUG) {
      t.printStackTrace(Configuration.getSystemErr());
      Configuration.getSystemErr().flush();
    }
  }

  private static class SocketTransfer implements Runnable {

    /**
     * A shared countdown across all transfers: the full stack trace for a closed socket is printed
     * at most 8 times, and later ones get a short line.
     */
    private static volatile int onlySeveralTimesPrintSocketException = 8;
    private static synchronized boolean shouldPrintDebugForSocketException() {
      return onlySeveralTimesPrintSocketException-- > 0;
    }

    protected final SocketInfo fromSocket;
    protected final SocketInfo toSocket;
    protected final byte[] buffer;


    protected SocketTransfer(SocketInfo fromSocket, SocketInfo toSocket) {
      this.fromSocket = fromSocket;
      this.toSocket   = toSocket;
      this.buffer = new byte[BUFFER_SIZE];
    }

    @Override
    public void run() {
      try {
        transfer();

      } catch (SocketException se) {
        if (DEBUG) {
          if ("Socket closed".equals(se.getMessage())) {

            // print the stacktrace only a limited number of times
            if (shouldPrintDebugForSocketException()) {
              debug("The below stacktrace is for debug only.");
              se.printStackTrace(Configuration.getSystemOut());
            } else {
              debug("Socket closed");
            }

          } else {
            debug(se);
          }
        }

      } catch (Throwable t) {
        debug(t);

      } finally {
        // Closing both sides ends the opposite-direction transfer as well, because its blocked
        // read or write then fails.
        fromSocket.close();
        toSocket.close();

      }
    }

    protected void transfer() throws IOException {
      // A zero-byte read is written as nothing and the loop goes on; only -1 ends it.
      for (int count=fromSocket.input.read(buffer); count >= 0; count=fromSocket.input.read(buffer)) {
        toSocket.output.write(buffer, 0, count);
      }
    }
  }


  /**
   * This class buffers the start of the stream until we reach the traditional HTTP end-of-headers indicator. If found,
   * we then replace the Host header and return data back to the regular transporter.
   * <p/>
   * This implementation is expected to be for a short period of time - just the first request on a connection. Once the
   * HTTP header rewrite has been processed it will revert back to the super class implementation.
   */
  static final class SocketTransferWithHttpHeaderRewrite extends SocketTransfer {

    private static final String END_OF_HTTP_HEADERS = "\r\n\r\n";

    private final String headerToBeReplaced;
    private final String updatedHttpHeader;

    // Will be set to null once the HTTP HOST header is updated
    private StringBuilder httpHeadersBuffer = new StringBuilder();

    SocketTransferWithHttpHeaderRewrite(SocketInfo fromSocket, SocketInfo toSocket, String headerToBeReplaced, String updatedHttpHeader) {
      super(fromSocket, toSocket);
      this.headerToBeReplaced = headerToBeReplaced;
      this.updatedHttpHeader  = updatedHttpHeader;
    }

    @Override
    protected void transfer() throws IOException {

      while (! httpHeaderUpdateCompleted()) {
        int count = fromSocket.input.read(buffer);
        // The stream ended before the end of the headers, so whatever was buffered is passed on
        // without a rewrite.
        if (count < 0) {
          flushHttpHeaders();
          return;
        }
        attemptHttpHeaderUpdate(buffer, count);
      }

      // otherwise we are done and we continue to pass through
      super.transfer();
    }


    private void flushHttpHeaders() throws IOException {
      if (httpHeadersBuffer == null) {
        // already flushed
        return;
      }
      // One char per byte (ISO-8859-1), so every byte reaches the destination unchanged.
      toSocket.output.write(httpHeadersBuffer.toString().getBytes(ISO_8859_1));
      // After this, we don't need the HTTP headers reference anymore, allow it to GC;
      // the transfer then falls back to the super class.
      httpHeadersBuffer = null;
    }


    boolean httpHeaderUpdateCompleted() {
      return httpHeadersBuffer == null;
    }


    private void appendToHttpHeaderBuffer(byte[] bytes, int length) {
      // Every read is appended until the blank line arrives, so the buffer has no size limit.
      httpHeadersBuffer.append(new String(bytes, 0, length, ISO_8859_1));
    }


    void attemptHttpHeaderUpdate(byte[] bytes, int length) throws IOException {

      appendToHttpHeaderBuffer(bytes, length);

      // Data after the blank line, such as the start of a body, is already in the buffer and is
      // flushed together with the headers.
      int endOfHeaders = httpHeadersBuffer.indexOf(END_OF_HTTP_HEADERS);
      if (endOfHeaders < 0) {
        // headers not yet fully in buffer
        return;
      }

      // find and replace the header and get this connection processing
      int headerToReplace = httpHeadersBuffer.indexOf(headerToBeReplaced);
      // Index 0 would be the request line, which is never a header, so the match has to be past
      // the start and before the end of the headers.
      boolean foundCorrectHttpHeader = (headerToReplace > 0) && (headerToReplace < endOfHeaders);
      if (foundCorrectHttpHeader) {
        // Only the first occurrence is replaced, and the match is case-sensitive.
        httpHeadersBuffer.replace(headerToReplace, headerToReplace + headerToBeReplaced.length(), updatedHttpHeader);
      }

      flushHttpHeaders();
    }
  }

  final static class SocketInfo {

    private final Socket socket;
    private final InputStream input;
    private final OutputStream output;

    SocketInfo(Socket socket) throws IOException {
      this.socket  = socket;
      this.input   = socket.getInputStream();
      this.output  = socket.getOutputStream();
    }

    /**
     * Synchronized because both transfer threads, and the error path in acceptAgentRequest, may
     * close the same socket; errors from an already-closed stream are ignored.
     */
    synchronized void close() {
      try {
        input.close();
      } catch(Throwable t) {
        // no op
      }
      try {
        output.close();
      } catch(Throwable t) {
        // no op
      }
      try {
        socket.close();
      } catch(Throwable t) {
        // no op
      }
    }
  }
}
