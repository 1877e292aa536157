/*
 * Launches a separate JVM that runs the relay for a Management Console target, an Elasticsearch
 * target or both, and waits until the relay's local listen ports are taken. Callers configure one
 * or both targets through the two setup methods, each allowed once, and then call startup. startup
 * checks the ports, builds a NUL-separated command line of -Doceanic system properties, execs it
 * and polls the loopback ports for about 30 seconds. A relay counts as running whenever its listen
 * port cannot be bound on 127.0.0.1. Unless the ControllerRelayDaemon property is set, a shutdown
 * hook kills the child when this JVM exits.
 */
package obnonex.connectivity;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import obnonex.controller.ControllerException;
import obnonex.relay.Relay;
import obnonex.safezone.Configuration;
import obnonex.safezone.Loader;
import obnonex.safezone.Logger;
import obnonex.utils.StreamGobbler;

public class RelayStarter {
    /**
     * Total polling budget for startRelay; with the 500 ms interval this allows about 60 sleeps
     * before the timeout error.
     */
    private static final int RELAY_STARTUP_SLEEP_LIMIT_MS = 30000; // 30s
    private static final int RELAY_STARTUP_SLEEP_INTERVAL_MS = 500;
    /**
     * NUL joins all arguments into one string that startRelay splits back into an argv array, so
     * values containing spaces stay in a single argument.
     */
    private static final String ARG_SEPARATOR = "\0";
    /**
     * Prefix for every relay option: a separator followed by the system property prefix, so each
     * append begins a new argument.
     */
    private static final String D_OCEANIC = ARG_SEPARATOR + "-Doceanic.";

    private final Logger logger;
    private final String obnonexHome;
    private final String obnonexTrustStoreOptional;
    private final String obnonexTrustStorePasswordOptional;

    /**
     * Set only by setupManagementConsole, together with the listen port below; both being non-null
     * means the console relay is configured.
     */
    private VerifiedUrl managementConsoleUrl;
    private String managementConsolelistenPort;

    private VerifiedUrl elasticsearchUrl;
    private String elasticsearchListenPort;

    public RelayStarter(final Logger logger, final String obnonexHome, final String trustStore, final String trustStorePassword) {
        this.logger = logger;
        this.obnonexHome = obnonexHome;
        this.obnonexTrustStoreOptional = trustStore;
        this.obnonexTrustStorePasswordOptional = trustStorePassword;
    }

    /**
     * Both fields are assigned together after validation, so a true result also means
     * setupManagementConsole has already succeeded.
     */
    private boolean isMcRelayNeeded() {
        return managementConsoleUrl != null && managementConsolelistenPort != null;
    }

    private boolean isElasticsearchRelayNeeded() {
        return elasticsearchUrl != null && elasticsearchListenPort != null;
    }
    
    /**
     * Validation runs before any field is written, so a call that throws leaves this target
     * unconfigured and can be retried; port "8080" is accepted, while "443" throws
     * ControllerException.
     */
    public void setupManagementConsole(VerifiedUrl managementConsoleUrl, String managementConsolelistenPort) throws ControllerException {
        if (isMcRelayNeeded()) {
            throw new IllegalStateException("Only a single call to setup Management Console is allowed.");
        } else if (managementConsoleUrl == null || managementConsolelistenPort == null) {
            throw new IllegalArgumentException("To setup Relay for Management Console please speficy both host and port.");
        }
        validateListenPort(managementConsolelistenPort);

        this.managementConsoleUrl = managementConsoleUrl;
        this.managementConsolelistenPort = managementConsolelistenPort;
    }
    
    public void setupElasticsearch(VerifiedUrl elasticsearchUrl, String elasticsearchListenPort) throws ControllerException {
        if (isElasticsearchRelayNeeded()) {
            throw new IllegalStateException("Only a single call to setup Elasticsearch is allowed.");
        } else if (elasticsearchUrl == null || elasticsearchListenPort == null) {
            throw new IllegalArgumentException("To setup Relay to Elasticsearch please speficy both host and port.");
        }
        validateListenPort(elasticsearchListenPort);

        this.elasticsearchUrl = elasticsearchUrl;
        this.elasticsearchListenPort = elasticsearchListenPort;
    }

    /**
     * At least one setup call must have succeeded before this runs.
     */
    public void startup() {
        if (!isMcRelayNeeded() && !isElasticsearchRelayNeeded()) {
            throw new IllegalStateException("RelayStarted is not configured correctly.");
        }
        final boolean relayDaemon = Configuration.OBNONEX_PROPERTIES.getObnonexBooleanOrFalse("ControllerRelayDaemon");

        // && binds tighter than ||, so this is true when any configured relay's port is already
        // bound locally.
        if (isMcRelayNeeded() && isRelayRunning(managementConsolelistenPort) || isElasticsearchRelayNeeded() && isRelayRunning(elasticsearchListenPort)) {
            // In daemon mode an occupied port is taken to be a relay left from an earlier run, and
            // that relay is reused.
            if (relayDaemon) {
                logger.prompt("Relay is already running.");
                return; // nothing to do ...
            }
            Loader.bootError("Failed to start the Relay. Required port(s) is not available");
        }

        final String command = makeRelayStartCommand(relayDaemon);
        startRelay(command, relayDaemon);
    }

    /**
     * isPortValid runs first, so parseInt cannot throw here. "0" or "70000" fail the first check,
     * "1024" fails the second and "1025" passes.
     */
    private static void validateListenPort(String listenPort) throws ControllerException {
        if (!VerifiedUrl.isPortValid(listenPort)) {
            throw new ControllerException("Specified listen port: '" + listenPort + "' is invalid.");
        }
        if (Integer.parseInt(listenPort) <= 1024) {
            throw new ControllerException("Relay port number should be above 1024");
        }
    }

    /**
     * Produces a string such as "<java>\0-cp\0<home>/aams.jar\0-Doceanic.ControllerHost=..." that
     * ends with the Relay main class. Only options for configured targets are included.
     */
    private String makeRelayStartCommand(final boolean relayDaemon) {
        File aams = new File(obnonexHome, "aams.jar");
        StringBuilder command = new StringBuilder(javaBin()).append(ARG_SEPARATOR + "-cp" + ARG_SEPARATOR).append(aams.getAbsolutePath());
        appendControllerParameters(command);
        appendElasticsearchParameters(command);
        // Defaults to true when the property is absent.
        command.append(D_OCEANIC + "ControllerSSLCertificateValidation=").append(Configuration.OBNONEX_PROPERTIES.getObnonexBooleanOrTrue("ControllerSSLCertificateValidation"));
        // The trust store password option is passed only together with a trust store.
        if (this.obnonexTrustStoreOptional != null) {
            command.append(D_OCEANIC + "trustStore=").append(obnonexTrustStoreOptional).append(D_OCEANIC + "trustStorePassword=").append(obnonexTrustStorePasswordOptional);
        }
        if (relayDaemon) {
            command.append(D_OCEANIC + "ControllerRelayDaemon=" + relayDaemon);
        }
        command.append(D_OCEANIC + "debug.mc=" + logger.isDebugMC());
        command.append(ARG_SEPARATOR + Relay.class.getCanonicalName());
        return command.toString();
    }
    
    private void appendControllerParameters(StringBuilder command) {
        if (managementConsoleUrl == null) {
            return;
        }
        command
            .append(D_OCEANIC + "ControllerHost=").append(managementConsoleUrl.getHost())
            .append(D_OCEANIC + "ControllerPort=").append(managementConsoleUrl.getPortNumber())
            .append(D_OCEANIC + "ControllerRelayPort=").append(managementConsolelistenPort)
            .append(D_OCEANIC + "ControllerSecure=" + managementConsoleUrl.isSecure());
    }

    private void appendElasticsearchParameters(StringBuilder command) {
        if (elasticsearchUrl == null) {
            return;
        }
        command
            .append(D_OCEANIC + "ElasticsearchHost=").append(elasticsearchUrl.getHost())
            .append(D_OCEANIC + "ElasticsearchPort=").append(elasticsearchUrl.getPortNumber())
            .append(D_OCEANIC + "ElasticsearchRelayPort=").append(elasticsearchListenPort)
            .append(D_OCEANIC + "ElasticsearchSecure=" + elasticsearchUrl.isSecure());
    }

    private void startRelay(final String RELAY_START_COMMAND, final boolean relayDaemon) {
        // keep the trust store password out of the log
        final String loggedCommand = obnonexTrustStorePasswordOptional != null && !obnonexTrustStorePasswordOptional.isEmpty()
                ? RELAY_START_COMMAND.replace(obnonexTrustStorePasswordOptional, "****") : RELAY_START_COMMAND;
        // Separators become spaces only in the logged copy; the real command keeps them so that
        // split works.
        logger.debug("Relay command: " + loggedCommand.replace(ARG_SEPARATOR, " "));
        try {
            // Splitting on NUL restores the exact argument list built in makeRelayStartCommand.
            final Process proc = Runtime.getRuntime().exec(RELAY_START_COMMAND.split(ARG_SEPARATOR));

            // Started gobblers consume the child's stderr and stdout; the third argument is true
            // for stderr and follows the debug MC flag for stdout.
            new StreamGobbler(proc.getErrorStream(), "RELAY STDERR > ", true).start();
            new StreamGobbler(proc.getInputStream(), "RELAY STDOUT > ", logger.isDebugMC()).start();

            // A daemon relay keeps running after this JVM exits; otherwise the hook ties the
            // child's lifetime to this process.
            if (!relayDaemon) {
                addShutdownHook(proc);
            }
        } catch (IOException ex) {
            Loader.bootError("Failed to start the Relay. " + ex.getMessage());
        }
        // Trace: each failed check is followed by a 500 ms sleep and a drop of 500. After 61
        // sleeps the counter reaches -500, and the next failed check reports the timeout, roughly
        // 30.5 s in.
        int sleepDelta = RELAY_STARTUP_SLEEP_LIMIT_MS;
        while (!isRelayRunning()) {
            if (sleepDelta < 0) {
                Loader.bootError("Unable to start Relay within the time limit of 30 seconds.");
            }
            try {
                Thread.sleep(RELAY_STARTUP_SLEEP_INTERVAL_MS);
            } catch (final InterruptedException e) {
            }
            sleepDelta -= RELAY_STARTUP_SLEEP_INTERVAL_MS;
        }
    }

    /**
     * Every configured relay port must be occupied; an unconfigured target counts as ready.
     */
    private boolean isRelayRunning() {
        return (!isMcRelayNeeded() || isRelayRunning(managementConsolelistenPort))
            && (!isElasticsearchRelayNeeded() || isRelayRunning(elasticsearchListenPort));
    }

    private static boolean isRelayRunning(final String port) {
        return isRelayRunning(Integer.parseInt(port));
    }

    private static boolean isRelayRunning(final int port) {
        return !available(port);
    }

    private static boolean available(final int port) {
        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException("Invalid start port: " + port);
        }

        ServerSocket ss = null;
        try {
            final InetAddress ina = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
            ss = new ServerSocket(port, 50, ina);
            ss.setReuseAddress(true);
            return true;
        } catch (final IOException e) {
        } finally {
            if (ss != null) {
                try {
                    ss.close();
                } catch (final IOException e) {
                }
            }
        }

        return false;
    }

    /**
     * The ControllerRelayJavaPath property takes precedence. Otherwise the java launcher under the
     * running JVM's java.home is used, with .exe on Windows.
     */
    private static String javaBin() {
        final String _javaBin = Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ControllerRelayJavaPath");
        if (_javaBin != null) {
            return _javaBin;
        }
        return System.getProperty("java.home") + File.separator + "bin" + File.separator + (Configuration.IS_WINDOWS_OS ? "java.exe" : "java");
    }

    /**
     * Adds a shutdown hook to kill underlying process when main JVM terminates.
     */
    private static void addShutdownHook(final Process proc) {
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                proc.destroy();
            }
        });
    }
}
