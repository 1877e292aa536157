/*
 * Three fixed endpoints whose settings are read from configuration once, when the enum class is
 * initialized, plus selectors that choose between the portal endpoint and a local one by
 * controller mode. Host is the only mutable field, so a change made through setDifferentHost is
 * seen by every user of that constant.
 */
package obnonex.connectivity;

import obnonex.controller.ControllerModeChecker;
import obnonex.safezone.Configuration;

public enum HttpDestinationImpl implements HttpDestination {
    /**
     * Secure unless configured otherwise; the relay is off by default, and the relay port is 48080
     * when unset.
     */
    MANAGEMENT_CONSOLE("Controller",
            Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ControllerHost"),
            Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ControllerPort"),
            Configuration.OBNONEX_PROPERTIES.getObnonexBooleanOrTrue("ControllerSecure"),
            Configuration.OBNONEX_PROPERTIES.getObnonexBooleanOrFalse("ControllerRelay"),
            Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ControllerRelayPort", "48080")
    ),
    /**
     * Unlike the controller, this endpoint is insecure unless configured; its relay port defaults
     * to 49200.
     */
    ELASTICSEARCH("Elasticsearch",
            Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ElasticsearchHost"),
            Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ElasticsearchPort"),
            Configuration.OBNONEX_PROPERTIES.getObnonexBooleanOrFalse("ElasticsearchSecure"),
            Configuration.OBNONEX_PROPERTIES.getObnonexBooleanOrFalse("ElasticsearchRelay"),
            Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ElasticsearchRelayPort", "49200")
    ),
    /**
     * Reuses the controller host but fixes port 443, secure and no relay, whatever the
     * configuration says.
     */
    CLOUD_API("Web Portal",
            Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ControllerHost"),
            "443",
            true,
            false,
            "48080");

    /**
     * Portal mode sends messages and events to the same endpoint; otherwise messages go to the
     * controller and events to Elasticsearch.
     */
    public static HttpDestination getMessagesDestination(ControllerModeChecker controllerModeChecker) {
        return controllerModeChecker.isPortal() ? CLOUD_API : MANAGEMENT_CONSOLE;
    }

    public static HttpDestination getEventsDestination(ControllerModeChecker controllerModeChecker) {
        return controllerModeChecker.isPortal() ? CLOUD_API : ELASTICSEARCH;
    }

    private final String label;
    /**
     * Not final: enum constants are shared singletons, so overwriting it affects every caller for
     * the rest of the run.
     */
    private String host;
    private final String port;
    private final boolean isConnectionSecure;
    private final boolean shouldUseRelay;
    private final String relayPort;

    HttpDestinationImpl(String label, String host, String port, boolean isConnectionSecure, boolean shouldUseRelay, String relayPort) {
        this.label = label;
        this.host = host;
        this.port = port;
        this.isConnectionSecure = isConnectionSecure;
        this.shouldUseRelay = shouldUseRelay;
        this.relayPort = relayPort;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public void setDifferentHost(String host) {
        this.host = host;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public String getPort() {
        return port;
    }

    @Override
    public boolean isConnectionSecure() {
        return isConnectionSecure;
    }

    @Override
    public boolean shouldUseRelay() {
        return shouldUseRelay;
    }

    @Override
    public String getRelayPort() {
        return relayPort;
    }

    /**
     * Error messages print the destination through this method, so they show its label.
     */
    @Override
    public String toString() {
        return getLabel();
    }
}
