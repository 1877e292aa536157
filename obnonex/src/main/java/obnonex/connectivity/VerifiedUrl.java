/*
 * Wraps an HttpDestination as a checked host, port and scheme, in two forms. One reports the
 * destination's own host, port and security. The other points at the local relay as plain http on
 * localhost, using the destination's relay port. The factory methods build the chosen form and run
 * verify before returning it, so their results have a non-blank host without a scheme and a port
 * from 1 to 65535.
 */
package obnonex.connectivity;

import obnonex.controller.ControllerException;
import obnonex.utils.StringUtils;

public abstract class VerifiedUrl {

    @SuppressWarnings("JavaDoc")
    public static VerifiedUrl fromHttpDestination(final HttpDestination httpDestination) throws ControllerException {
        VerifiedUrl verifiedUrl = new VerifiedUrlFromHttpDestination(httpDestination);
        verify(verifiedUrl);
        return verifiedUrl;
    }

    public static VerifiedUrl toRelay(final HttpDestination httpDestination) throws ControllerException {
        VerifiedUrl verifiedUrl = new VerifiedUrlToRelay(httpDestination);
        verify(verifiedUrl);
        return verifiedUrl;
    }

    private final HttpDestination httpDestination;

    public VerifiedUrl(final HttpDestination httpDestination) {
        this.httpDestination = httpDestination;
    }

    /**
     * Built from the overridable accessors, so each subclass decides every part of the URL.
     */
    String getUrl() {
        return (isSecure() ? "https://" : "http://") + getHost() + ":" + getPort();
    }

    HttpDestination getHttpDestination() {
        return httpDestination;
    }

    public abstract boolean isSecure();

    public abstract String getHost();

    protected String getPort() {
        return httpDestination.getPort();
    }

    /**
     * Parses whichever port the subclass returns; for factory-built instances, verify has already
     * ensured that this parses.
     */
    final int getPortNumber() {
        return Integer.parseInt(getPort());
    }

    /**
     * Non-numeric text, "0" and "65536" are invalid; "1" and "65535" are valid.
     */
    static boolean isPortValid(final String port) {
        boolean portValid = true;
        try {
            int portNumber = Integer.parseInt(port);
            if (portNumber < 1 || portNumber > 65535) {
                portValid = false;
            }
        } catch (NumberFormatException e) {
            portValid = false;
        }
        return portValid;
    }

    private static class VerifiedUrlToRelay extends VerifiedUrl {
        private VerifiedUrlToRelay(final HttpDestination httpDestination) {
            super(httpDestination);
        }

        @Override
        public boolean isSecure() {
            return false;
        }

        @Override
        public String getHost() {
            return "localhost";
        }

        /**
         * Widened to public in the override; uses the destination's relay port instead of its own
         * port.
         */
        @Override
        public String getPort() {
            return this.getHttpDestination().getRelayPort();
        }
    }

    private static class VerifiedUrlFromHttpDestination extends VerifiedUrl {
        private VerifiedUrlFromHttpDestination(final HttpDestination httpDestination) {
            super(httpDestination);
        }

        @Override
        public boolean isSecure() {
            return this.getHttpDestination().isConnectionSecure();
        }

        @Override
        public String getHost() {
            return this.getHttpDestination().getHost();
        }
    }

    static void verify(final VerifiedUrl verifiedUrl) throws ControllerException {
        final String label = verifiedUrl.getHttpDestination().getLabel();
        if (StringUtils.isBlank(verifiedUrl.getHost())) {
            throw new ControllerException(label + " is not configured correctly. Host is not specified.");
        }
        final String hostName = verifiedUrl.getHost().toLowerCase();
        if (hostName.startsWith("http:") || hostName.startsWith("https:") || hostName.contains("://")) {
            throw new ControllerException(label + " host parameter should not specify the protocol.");
        }

        if (StringUtils.isBlank(verifiedUrl.getPort())) {
            throw new ControllerException(label + " is not configured correctly. Port is not specified.");
        }
        if (!isPortValid(verifiedUrl.getPort())) {
            throw new ControllerException(label + " is not configured correctly. Invalid port is specified.");
        }
    }

}
