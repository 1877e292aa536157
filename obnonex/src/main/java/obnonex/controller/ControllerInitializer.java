/*
 * Sets up the agent's link to its controller. It reads node, trust-store and mode settings and
 * builds two HTTP connections, one for controller messages and one for security events, each
 * either direct or through a local relay. It wraps both in a Controller, registers the node, and
 * starts the status and events background jobs. The static entry point builds one instance, runs
 * registration and then the events connectivity test, and hands any ControllerException to the
 * configured ControllerUnavailableAction. Both connection builds share one lazily created
 * RelayStarter, which the constructor starts only after both connections exist.
 */
package obnonex.controller;

import java.io.File;

import obnonex.HostEvents;
import obnonex.Messages;
import obnonex.Product;
import obnonex.connectivity.ElasticsearchCredentials;
import obnonex.connectivity.ElasticsearchTransporter;
import obnonex.connectivity.EventsTransporter;
import obnonex.connectivity.HttpConnection;
import obnonex.connectivity.HttpDestination;
import obnonex.connectivity.HttpDestinationImpl;
import obnonex.connectivity.MessageTransporter;
import obnonex.connectivity.RelayStarter;
import obnonex.connectivity.VerifiedUrl;
import obnonex.connectivity.aws.Tls12Utils;
import obnonex.controller.messages.NodeFingerprint;
import obnonex.localfs.ConfigurationFiles;
import obnonex.safezone.Configuration;
import obnonex.safezone.Logger;

public class ControllerInitializer {
    /**
     * Read once when the class loads and passed into the NodeCredentials given to the Controller.
     */
    private static final String CONFIGURED_NODE_ID = Configuration.OBNONEX_PROPERTIES.getObnonexProperty("NodeId");
    private static final String CONFIGURED_NODE_PASSWORD = Configuration.OBNONEX_PROPERTIES.getObnonexProperty("NodePassword");

    /**
     * Optional trust-store settings, shared by direct network connections and the relay starter.
     */
    private static final String OBNONEX_TRUST_STORE_OPTIONAL = Configuration.OBNONEX_PROPERTIES.getObnonexProperty("trustStore");
    private static final String OBNONEX_TRUST_STORE_PASSWORD_OPTIONAL = Configuration.OBNONEX_PROPERTIES.getObnonexProperty("trustStorePassword");

    private final Logger logger;

    private final HttpConnection controllerConnection;

    private final Controller controller;

    private final ControllerUnavailableAction controllerUnavailableAction;

    private final EventsTransporter eventsTransporter;

    private final ControllerModeChecker controllerModeChecker;

    // ===================
    // Entry points
    // ===================

    public static void initializeCommunicationWithMC(Product product, String coDirectory, String applicationCodeFile) throws ControllerException {
        // Single-file form; wraps the file in a one-element array.
        initializeCommunicationWithMC(product, coDirectory, new String[]{applicationCodeFile});
    }

    /**
     * Main entry point. If the ControllerPresent setting is false, it does nothing. Otherwise it
     * builds the initializer, registers the node and checks event connectivity before returning,
     * unless the unavailable action lets it continue.
     */
    public static void initializeCommunicationWithMC(Product product, String coDirectory, String[] applicationCodeFiles) throws ControllerException {
        if (!Configuration.OBNONEX_PROPERTIES.getObnonexBooleanOrTrue("ControllerPresent")) {
            return;
        }

        // This check runs before the mode is known, so an explicit false fails startup even in
        // Portal mode, where the property is otherwise reported as unused.
        if (!Configuration.OBNONEX_PROPERTIES.getObnonexBooleanOrTrue("ElasticsearchPresent")) {
            throw new ControllerException(Messages.elasticSearchNotConfigured());
        }

        Logger logger = Logger.getInstance();

        ControllerMode controllerMode = ControllerMode.createControllerMode(logger);
        if (controllerMode.isPortal()) {
            // The TLS check only logs and never throws, so an unsupported JDK still starts.
            verifyJdkHasTlsV1_2(logger);
        }

        // Missing or unrecognized text falls back to FAIL.
        ControllerUnavailableAction controllerUnavailableAction = ControllerUnavailableAction.fromTextOrDefault(Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ControllerUnavailableAction"));
        // Construction sits outside the try block, so a ControllerException from building
        // connections always reaches the caller, whatever action is configured.
        ControllerInitializer controllerInitializer = new ControllerInitializer(logger, controllerMode, product, coDirectory, applicationCodeFiles, controllerUnavailableAction);

        try {
            // try to register with Management Console, then test connectivity for events
            controllerInitializer.registerWithManagementConsole();
            // Order matters: registration blocks until the node is assigned or deleted, and the
            // events test then uses the token that the Controller holds.
            controllerInitializer.testEventsConnectivity();
        } catch (ControllerException failed) {
            // Under FAIL this rethrows out of this method; IGNORE only logs, and RETRY prompts
            // before the job below is started.
            controllerUnavailableAction.apply(controllerMode, failed);
            // Only RETRY starts the background job, which repeats registration every five seconds
            // until one attempt succeeds.
            if (ControllerUnavailableAction.RETRY.equals(controllerUnavailableAction)) {
                // try to register in background
                new ControllerInitializerJob(logger, controllerInitializer, PollInterval.EVERY_FIVE_SECONDS).runAsDaemon();
            }
        }
    }

    private static void verifyJdkHasTlsV1_2(Logger logger) {
        // Only hosts on Java 7 or older are checked; newer runtimes log nothing.
        if (Configuration.IS_HOST_JAVA_7_MINUS) {
            if (Tls12Utils.isTls12Supported()) {
                logger.info("Agent connections to Web Portal will utilize TLSv1.2");
            } else {
                logger.warning("This JDK does not support TLSv1.2");
            }
        }
    }

    // ===================
    // Private constructor
    // ===================

    private ControllerInitializer(Logger logger, ControllerMode controllerMode, Product product, String coDirectory, String[] applicationCodeFiles, ControllerUnavailableAction controllerUnavailableAction) throws ControllerException {

        // The logger is assigned first, because unusedPropertyWarnings and the relay setup use it
        // during construction.
        this.logger = logger;
        this.controllerModeChecker = controllerMode;
        this.controllerUnavailableAction = controllerUnavailableAction;

        // In Portal mode each listed property that the user set explicitly gets an info message;
        // properties that were not set produce nothing.
        if (controllerMode.isPortal()) {
            // properties are not relevant in Portal mode
            unusedPropertyWarnings("ControllerSecure",
                    "ControllerPort",
                    "ElasticsearchPresent",
                    "ElasticsearchHost",
                    "ElasticsearchPort",
                    "ElasticsearchSecure",
                    "ElasticsearchIndex",
                    "ElasticsearchKey",
                    "ElasticsearchUsername",
                    "ElasticsearchPassword",
                    "ControllerSSLCertificateValidation",
                    "trustStore",
                    "trustStorePassword",
                    "ControllerRelayJavaPath",
                    "ControllerRelayPort",
                    "ControllerRelayDaemon",
                    "ElasticsearchRelayPort");
        }

        // The messages connection is built before the events connection. Either build may create
        // or configure relayStarter.
        this.controllerConnection = createHttpConnection(controllerMode, HttpDestinationImpl.getMessagesDestination(controllerMode), coDirectory);
        MessageTransporter messageTransporter = MessageTransporter.makeMessageTransporter(logger,
                controllerConnection,
                controllerMode,
                Configuration.OBNONEX_PROPERTIES);

        HttpConnection elasticsearchConnection = createHttpConnection(controllerMode, HttpDestinationImpl.getEventsDestination(controllerMode), coDirectory);
        // Portal mode sends events without Elasticsearch credentials; the other mode reads them
        // from configuration.
        ElasticsearchCredentials elasticsearchCredentials = controllerMode.isPortal() ? ElasticsearchCredentials.NO_CREDENTIALS_REQUIRED : ElasticsearchCredentials.makeElasticsearchCredentials();
        this.eventsTransporter = ElasticsearchTransporter.makeElasticSearchTransporter(logger,
                controllerMode,
                elasticsearchConnection,
                elasticsearchCredentials,
                Configuration.OBNONEX_PROPERTIES);

        // relayStarter is set only if one of the two builds above used a relay, so startup runs
        // once, after both relay routes are configured, and is skipped when neither needs one.
        if (relayStarter != null) {
            relayStarter.startup();
        }

        this.controller = new Controller(
                logger,
                product,
                controllerMode,
                new ApplicationFingerprint(applicationCodeFiles),
                new NodeFingerprint(logger),
                new ConfigurationFiles(
                        new File(coDirectory),
                        Configuration.OBNONEX_PROPERTIES.getObnonexProperty("OceanicProperties"),
                        Configuration.OBNONEX_PROPERTIES.getObnonexProperty("rules.local")),
                new NodeCredentials(
                        CONFIGURED_NODE_ID,
                        CONFIGURED_NODE_PASSWORD),
                messageTransporter,
                eventsTransporter,
                HostEvents.getInstance());

        // Runs last, once the Controller holds the configured NodeCredentials.
        controller.checkPersistedCredentialsAreUsed();
    }

    private RelayStarter makeRelayStarter(Logger logger, String coDirectory) {
        return new RelayStarter(logger,
                coDirectory,
                OBNONEX_TRUST_STORE_OPTIONAL,
                OBNONEX_TRUST_STORE_PASSWORD_OPTIONAL);
    }

    // ===================
    // Methods
    // ===================

    void testEventsConnectivity() throws ControllerException {
        // The test runs only under FAIL. Under IGNORE or RETRY, event connectivity is not checked
        // at startup.
        if (ControllerUnavailableAction.FAIL.equals(controllerUnavailableAction) && eventsTransporter != null) {
            try {
                eventsTransporter.testConnectivity(controller.getJsonWebToken());
            } catch (ControllerException failed) {
                // Under FAIL this rethrows, so the failure propagates to the entry point's catch.
                controllerUnavailableAction.apply(controllerModeChecker, failed);
            }
        }
    }

    void registerWithManagementConsole() throws ControllerException {
        logger.debug("Management Console configured.");
        // Registration happens only when the status says it is required, and the returned node id
        // is saved before it is announced.
        if (controller.isRegistrationRequired()) {
            logger.prompt(Messages.newInstanceMessage(controller.getControllerModeCheck()));
            controller.register();
            controller.saveCredentials();
            logger.prompt(Messages.newInstanceId(controller.getNodeId()));
        }

        // The acknowledgement prompt is shown once, before the wait loop, and only when the node
        // is neither deleted nor assigned.
        if (!controller.isNodeDeleted() && !controller.isNodeAssignedToApplication()) {
            logger.prompt(Messages.instanceNeedAcknowledge(controller.getControllerModeCheck(), controllerConnection.getUrl()));
        }

        // Blocks the caller, sleeping between checks, until the node is assigned to an application
        // or deleted; deletion also ends the wait.
        while (!controller.isNodeDeleted() && !controller.isNodeAssignedToApplication()) {
            controller.sleep();
        }

        // Rules are fetched now if the status asks for it, so the jobs below start with current
        // rules.
        if (controller.isConfigurationRefreshRequired()) {
            logger.prompt(Messages.newInstanceAwaitingRules(controller.getControllerModeCheck()));
            controller.refreshConfiguration();
            logger.prompt("AAMS Agent info: Security Rules received and applied.");
        }

        // Kick off all the regular first-connect business
        new NodeStatusJob(logger, controller).runAsDaemon();
        // Both jobs start whenever this method completes, including when the node was deleted.
        new SecurityEventsJob(logger, controller, PollInterval.EVERY_FIVE_SECONDS).runAsDaemon();
    }

    private void unusedPropertyWarnings(String... propertyNames) {
        for (String propertyName : propertyNames) {
            // Only properties the user actually specified are reported.
            if (Configuration.OBNONEX_PROPERTIES.isSpecifiedByUser(propertyName)) {
                logger.info(Messages.unusedProperty(propertyName));
            }
        }
    }

    // =====================
    // HttpConnection Helper
    // =====================

    private HttpConnection createHttpConnection(ControllerModeChecker controllerModeChecker, HttpDestination httpDestination, String coDirectory) throws ControllerException {
        // Portal mode always connects directly; otherwise the destination decides whether a relay
        // is used.
        if (controllerModeChecker.isPortal() || !httpDestination.shouldUseRelay()) {
            return createDirectHttpConnection(controllerModeChecker, httpDestination, coDirectory);
        } else {
            return createHttpConnectionWithRelay(controllerModeChecker, httpDestination, coDirectory);
        }
    }

    private HttpConnection createDirectHttpConnection(ControllerModeChecker controllerModeChecker, HttpDestination httpDestination, String coDirectory) throws ControllerException {
        return HttpConnection.makeNetworkConnection(VerifiedUrl.fromHttpDestination(httpDestination),
                OBNONEX_TRUST_STORE_OPTIONAL,
                controllerModeChecker,
                OBNONEX_TRUST_STORE_PASSWORD_OPTIONAL);
    }

    /**
     * Shared by both destinations. It stays null until a relayed connection is first built.
     */
    private RelayStarter relayStarter = null;

    private HttpConnection createHttpConnectionWithRelay(ControllerModeChecker controllerModeChecker, HttpDestination httpDestination, String coDirectory) throws ControllerException {
        // A relay is only used for secure destinations; otherwise a warning naming the matching
        // option is logged and a direct connection is returned.
        if (!httpDestination.isConnectionSecure()) {
            logger.warning((HttpDestinationImpl.ELASTICSEARCH.equals(httpDestination))
                    ? "Ignoring option 'ElasticsearchRelay'. Connection to Elasticsearch is not secure. There is no need to use Relay."
                    : "Ignoring option 'ControllerRelay'. Connection to Portal is not secure. There is no need to use Relay.");
            return createDirectHttpConnection(controllerModeChecker, httpDestination, coDirectory);
        }

        logger.debug(httpDestination.getLabel() + " Relay configured to use port: " + httpDestination.getRelayPort());
        // Created once, so the messages and events destinations configure the same starter.
        if (relayStarter == null) {
            relayStarter = makeRelayStarter(logger, coDirectory);
        }

        VerifiedUrl originalDestination = VerifiedUrl.fromHttpDestination(httpDestination);
        // The relay is told the real destination URL and the local port on which it should accept
        // traffic for it.
        if (HttpDestinationImpl.MANAGEMENT_CONSOLE.equals(httpDestination)) {
            relayStarter.setupManagementConsole(originalDestination,
                    httpDestination.getRelayPort());
        } else if (HttpDestinationImpl.ELASTICSEARCH.equals(httpDestination)) {
            relayStarter.setupElasticsearch(originalDestination,
                    httpDestination.getRelayPort());
        } else {
            // Any destination other than the Management Console or Elasticsearch fails here with
            // an unchecked exception.
            throw new IllegalArgumentException("Relay to " + httpDestination + " is not supported.");
        }

        // The returned connection targets the local relay endpoint rather than the real
        // destination.
        return HttpConnection.makeNetworkConnection(VerifiedUrl.toRelay(httpDestination));
    }
}
