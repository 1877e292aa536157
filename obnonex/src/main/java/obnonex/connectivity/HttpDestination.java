/*
 * Describes a remote endpoint: its label, host, port, whether it is secure, and an optional relay
 * with its port.
 */
package obnonex.connectivity;

public interface HttpDestination {
    String getLabel();
    void setDifferentHost(String host);
    String getHost();
    String getPort();
    boolean isConnectionSecure();
    boolean shouldUseRelay();
    String getRelayPort();
}
