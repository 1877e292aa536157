package obnonex.controller;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLException;

import obnonex.AgentName;
import obnonex.HostEvents;
import obnonex.Messages;
import obnonex.Product;
import obnonex.connectivity.AlternativeHostnameIterator;
import obnonex.connectivity.BasicAuthentication;
import obnonex.connectivity.ElasticsearchTransporter;
import obnonex.connectivity.EventsTransporter;
import obnonex.connectivity.HttpDestinationImpl;
import obnonex.connectivity.MessageTransporter;
import obnonex.connectivity.aws.JsonWebToken;
import obnonex.controller.messages.EventWriteStatus;
import obnonex.controller.messages.NodeFingerprint;
import obnonex.controller.messages.NodeStatusRequestMessage;
import obnonex.controller.messages.NodeStatusRequestMessageFormat;
import obnonex.controller.messages.NodeStatusResponseMessage;
import obnonex.controller.messages.RegisterNodeRequestMessage;
import obnonex.controller.messages.RegisterNodeRequestMessageV1;
import obnonex.controller.messages.RegisterNodeResponseMessage;
import obnonex.controller.messages.RequestMessage;
import obnonex.controller.messages.UnderstandsResponse;
import obnonex.events.EventBufferUsage;
import obnonex.events.dispatcher.EventsDispatcher;
import obnonex.localfs.ChecksumUtils;
import obnonex.localfs.ConfigurationFiles;
import obnonex.localfs.FileOperations;
import obnonex.localfs.LocalPropertyFilesEditor;
import org.jasypt.properties.PropertyValueEncryptionUtils;
import obnonex.properties.Encryption;
import obnonex.safezone.Configuration;
import obnonex.safezone.Logger;
import obnonex.utils.StringUtils;

/**
 * Coordinates the Node's life cycle with the Controller: registration, status polling, rules
 * download and event dispatch. The state of the Node is held in memory and in internalNodeStatus,
 * and it is only refreshed by a status request.
 */
public class Controller {
    public static final String OBNONEX_PROPERTY_NODE_ID = "oceanic.NodeId";
    public static final String OBNONEX_PROPERTY_NODE_PASSWORD = "oceanic.NodePassword";

    static final String PROPERTY_CONTROLLER_UNAVAILABLE_ACTION = "ControllerUnavailableAction";

    /**
     * Connection key property.
     */
    public static final String PROPERTY_CONTROLLER_KEY = "ControllerKey";
    /**
     * SSL certificate validation property.
     */
    public static final String PROPERTY_CONTROLLER_SSL_VALIDATION = "ControllerSSLCertificateValidation";
    /**
     * Organisation ID property.
     */
    static final String PROPERTY_CONTROLLER_ORG_ID = "OrgId";
    /**
     * Default TCP port used for relayed HTTP traffic.
     */
    public static final String DEFAULT_CONTROLLER_RELAY_PORT = "48080";
    public static final String PROPERTY_CONTROLLER_RELAY_DAEMON = "ControllerRelayDaemon";
    /**
     * Default TCP port used for relayed ElasticSearch transport.
     */
    public static final String DEFAULT_ELASTICSEARCH_RELAY_PORT = "49200";
    public static final String PROPERTY_NODE_ID = "NodeId";
    static final String PROPERTY_NODE_PASSWORD = "NodePassword";

    private final Logger logger;
    private final Product product;
    private final ApplicationFingerprint applicationFingerprint;
    private final NodeFingerprint nodeFingerprint;
    private final AtomicBoolean isRulesDownloadInProgress = new AtomicBoolean(false);
    private final ConfigurationFiles configurationFiles;
    /**
     * Facility to talk with the Controller.
     */
    private final MessageTransporter transporter;
    private final EventsTransporter eventsTransporter;
    private EventsDispatcher eventsDispatcher;
    /** Holds Node credentials, Node ID and Node Password */
    private NodeCredentials nodeCredentials;
    /** Holds information about the Node, eg does it has credentials to work with ? Is it deleted ? */
    private final InternalNodeStatus internalNodeStatus;
    private final HostEvents hostEvents;
    private EventWriteStatus lastEventWriteStatus = EventWriteStatus.NONE;
    private final ControllerMode controllerMode;
    /**
     * The token is volatile because each status response may replace it while another thread is
     * sending events with it. It stays NONE until a response carries a non-blank token.
     */
    private volatile JsonWebToken jsonWebToken = JsonWebToken.NONE;

    Controller(final Logger logger,
                final Product product,
               final ControllerMode controllerMode,
               final ApplicationFingerprint applicationFingerprint,
               final NodeFingerprint nodeFingerprint,
               final ConfigurationFiles configurationFiles,
               final NodeCredentials nodeCredentials,
               final MessageTransporter transporter,
               final EventsTransporter eventsTransporter,
               final HostEvents hostEvents) throws ControllerException {
        this.logger = logger;
        this.product = product;
        this.controllerMode = controllerMode;
        this.applicationFingerprint = applicationFingerprint;
        this.nodeFingerprint = nodeFingerprint;
        this.configurationFiles = configurationFiles;
        // The core reads the rules file kept in step with the console, whether or not it is downloaded again.
        overrideSystemProperty("oceanic.rules.local", configurationFiles.rulesFileCanonicalPath());
        this.nodeCredentials = nodeCredentials;
        this.transporter = transporter;
        this.eventsTransporter = eventsTransporter;
        this.hostEvents = hostEvents;
        this.hostEvents.setController(this);
        this.internalNodeStatus = new InternalNodeStatus(logger);
    }


    /**
     * @return true if the Node still has to be registered with the Controller.
     * @throws ControllerException if the Instance status could not be retrieved.
     */
    public boolean isRegistrationRequired() throws ControllerException {
        if (nodeCredentials.isNodeIdValid()) {
            // The hostname-retry variant is used here because this is the first call made with the
            // stored credentials. An SSL hostname mismatch in Portal mode must fall back to
            // alternative hosts before registration is judged.
            checkNodeStatusWithOptionalChangeOfHostname(null, NodeStatusRequestMessageFormat.MINIMAL, EventBufferUsage.none());
            return internalNodeStatus.isRegistrationRequired();
        }
        // Without a valid Node ID no status request is sent at all, and registration is always
        // required.
        return true;
    }

    /**
     * Check if the credentials used in subsequent Controller communications are the ones persisted to file.
     * Such a case might happen if a new Node is registered with the Controller while the Agent Node
     * is running, thus we need to load the newly created Node/Password which is added to obnonex.properties.
     */
    void checkPersistedCredentialsAreUsed() {
        // Valid in-memory credentials always win, and the file is only read when they are not
        // valid.
        if (nodeCredentials.areValid()) {
            return;
        }
        // Credentials used for communication with Controller are incorrect, maybe a Node credentials were
        // allocated and persisted in the meantime
        nodeCredentials = getPersistedCredentials();
    }

    private NodeCredentials getPersistedCredentials() {
        String id = nodeCredentials.getId();
        String password = nodeCredentials.getPassword();
        // Each part is reloaded independently, so a valid in-memory ID is kept even when only the
        // password comes from the file.
        if (!nodeCredentials.isNodeIdValid()) {
            id = LocalPropertyFilesEditor.readPropertyValue(configurationFiles.getInstanceObnonexPropertiesFile(), OBNONEX_PROPERTY_NODE_ID);
            // Values in the properties file may be stored encrypted. Only values recognised as
            // encrypted are decrypted, and plain values pass through unchanged.
            if (PropertyValueEncryptionUtils.isEncryptedValue(id)) {
                id = Encryption.decrypt(id);
            }
        }
        if (!nodeCredentials.isPasswordValid()) {
            password = LocalPropertyFilesEditor.readPropertyValue(configurationFiles.getInstanceObnonexPropertiesFile(), OBNONEX_PROPERTY_NODE_PASSWORD);
            if (PropertyValueEncryptionUtils.isEncryptedValue(password)) {
                password = Encryption.decrypt(password);
            }
        }
        return new NodeCredentials(id, password);
    }

    /**
     * Check that the Node is assigned to an Application registered with the Controller.
     *
     * @throws ControllerException
     *             : If it fail to obtain node status for the Node ID, if the Node is not authorized,
     *              if the Node is not registered.
     */
    public boolean isNodeAssignedToApplication() throws ControllerException {
        // A failed request is reported as a ControllerException before any of the checks below
        // run. The checks run in a fixed order: authorization is checked before registration, so
        // bad credentials are reported as such rather than as an incomplete registration.
        checkNodeStatus(null, NodeStatusRequestMessageFormat.WITH_NODE_FINGERPRINT, EventBufferUsage.none());
        verifyNodeAuthorized();
        verifyRegistrationCompleted();
        return internalNodeStatus.isNodeAssignedToApplication();
    }

    /**
     * @return true if the configuration has to be refreshed.<br>
     * Return false if the Node is deleted.<br>
     * @throws ControllerException if the Node is not authorized or if it is not registered.
     */
    public boolean isConfigurationRefreshRequired() throws ControllerException {
        // A deleted Node never asks for a refresh. This check comes first so that a deleted Node
        // does not raise the authorization or registration exceptions.
        if (isNodeDeleted()) {
            return false;
        }
        verifyNodeAuthorized();
        verifyRegistrationCompleted();
        return internalNodeStatus.isConfigurationRefreshRequired();
    }

    public boolean isNodeDeleted() {
        return internalNodeStatus.isNodeDeleted();
    }

    /**
     * Store the credentials on the disk.
     *
     * @throws ControllerException if permissions are incorrect or the file can not be created.
     */
    void saveCredentials() throws ControllerException {
        File instanceObnonexPropertiesFile = configurationFiles.getInstanceObnonexPropertiesFile();
        try {
            // Permissions are only verified on an existing file. A freshly created file skips the
            // check.
            if (instanceObnonexPropertiesFile.exists()) {
                FileOperations.verifyFilePermissions(instanceObnonexPropertiesFile);
            } else {
                //noinspection ResultOfMethodCallIgnored
                instanceObnonexPropertiesFile.createNewFile();
            }
            // first override in memory values
            Configuration.OBNONEX_PROPERTIES.setObnonexProperty(PROPERTY_NODE_ID, nodeCredentials.getId());
            // then persist them to file
            LocalPropertyFilesEditor.saveNodeCredentials(nodeCredentials, instanceObnonexPropertiesFile);
        } catch (IOException x) {
            throw new ControllerException("Failure while saving configuration in " + instanceObnonexPropertiesFile + ": " + x.getMessage(), x);
        }
    }

    private void verifyRegistrationCompleted() throws ControllerException {
        if (internalNodeStatus.isRegistrationRequired()) {
            throw new ControllerException(Messages.registrationWasNotCompletedExceptionMessage(controllerMode));
        }
    }

    private void verifyNodeAuthorized() throws ControllerException {
        if (internalNodeStatus.isUnAuthorized()) {
            throw new ControllerException(Messages.invalidCredentialsExceptionMessage(controllerMode));
        }
    }

    void register() throws ControllerException {
        try {
            // Under API v2 the V1 register message is used, and any other API gets the original
            // format.
            final RequestMessage message = ControllerApi.V2.equals(getControllerApi()) ?
                    new RegisterNodeRequestMessageV1(product, applicationFingerprint, nodeFingerprint) :
                    new RegisterNodeRequestMessage(product, applicationFingerprint, nodeFingerprint);

            logger.debug("register() = " + message);

            RegisterNodeResponseMessage registerNodeResponseMessage = null;
            try {
                // Registration uses the not-registered authentication, because no Node credentials
                // exist yet.
                registerNodeResponseMessage = transporter.post(
                        BasicAuthentication.AGENT_NOT_REGISTERED,
                        getControllerApi().postRegisterNodeRoute(), message, new RegisterNodeResponseMessage(), jsonWebToken);
            } catch (SSLException sslException) {   // handle hostname validation failure, on an portal error the call to the controller fails
                // Outside Portal mode an SSL failure is not retried. It is rethrown and then
                // wrapped by the IOException handler below.
                if (!controllerMode.isPortal()) {
                    throw sslException;
                } else{
                    AlternativeHostnameIterator alternativeHostnameIterator =
                            new AlternativeHostnameIterator(HttpDestinationImpl.CLOUD_API.getHost());
                    // Each alternative host is tried in turn, and it replaces the shared CLOUD_API
                    // host for all later calls. If every host fails, the last host tried remains
                    // set.
                    while (alternativeHostnameIterator.hasNext()){
                        HttpDestinationImpl.CLOUD_API.setDifferentHost(alternativeHostnameIterator.next());
                        try{
                            registerNodeResponseMessage = transporter.post(
                                    BasicAuthentication.AGENT_NOT_REGISTERED,
                                    getControllerApi().postRegisterNodeRoute(), message, new RegisterNodeResponseMessage(), jsonWebToken);
                            // The loop stops at the first non-null response. SSL and IO failures
                            // just move on to the next host.
                            if (registerNodeResponseMessage != null) {
                                break;
                            }
                        } catch (SSLException sslExceptionRetry){
                            // retry
                        } catch (IOException ioExceptionRetry){
                            // retry
                        }
                    }

                    if (registerNodeResponseMessage == null) {
                        throw new ControllerException("Failure while trying to register an Agent with " + controllerMode.controllerLabel() + ".");
                    }
                }
            }

            // A response without a Node ID is treated as an unreachable Controller, and the
            // current credentials are left untouched.
            if (!registerNodeResponseMessage.isNodeIdSet()) {
                throw new ControllerException(Messages.controllerUnreachableExceptionMessage(controllerMode, transporter.getHttpConnectionUrl()));
            }

            // The new credentials are held only in memory here. saveCredentials must be called to
            // persist them.
            nodeCredentials = new NodeCredentials(registerNodeResponseMessage.getNodeIdString(), registerNodeResponseMessage.getPassword());
            internalNodeStatus.onSuccessfulRegistration();

        } catch (IOException x) {
            throw new ControllerException("Failure while trying to register an Agent: " + x.getMessage(), x);
        }
    }

    private void checkNodeStatusWithOptionalChangeOfHostname(
            final UnderstandsResponse<NodeStatusResponseMessage> understandsResponse,
            final NodeStatusRequestMessageFormat format,
            final EventBufferUsage eventsBufferUsage) throws ControllerException {
        try {
            checkNodeStatus0(understandsResponse, format, eventsBufferUsage);
        } catch (SSLException sslException) {   // handle SSL host certificate check failure, the call to the controller fails as the host names do not match
            if (controllerMode.isPortal()){
                AlternativeHostnameIterator alternativeHostnameIterator =
                        new AlternativeHostnameIterator(HttpDestinationImpl.CLOUD_API.getHost());
                while (alternativeHostnameIterator.hasNext()){
                    HttpDestinationImpl.CLOUD_API.setDifferentHost(alternativeHostnameIterator.next());
                    try{
                        // The first host that answers ends the retry, and it stays set as the
                        // CLOUD_API host.
                        checkNodeStatus0(understandsResponse, format, eventsBufferUsage);
                        return;
                    } catch (SSLException sslExceptionRetry){
                        // retry
                    } catch (IOException ioExceptionRetry){
                        // retry
                    }
                }
                // This message has no cause, because by this point the failures of several hosts
                // have been discarded.
                throw new ControllerException("Failure while retrieving Instance status from " + controllerMode.controllerLabel() + ".");
            } else {
                throw new ControllerException("Failure while retrieving Instance status from " + controllerMode.controllerLabel() + ": " + sslException.getMessage(), sslException);
            }
        } catch (IOException x) {
            throw new ControllerException("Failure while retrieving Instance status from " + controllerMode.controllerLabel() + ": " + x.getMessage(), x);
        }
    }

    void checkNodeStatus(final UnderstandsResponse<NodeStatusResponseMessage> understandsResponse,
                         final NodeStatusRequestMessageFormat format,
                         final EventBufferUsage eventsBufferUsage) throws ControllerException {
        try {
            checkNodeStatus0(understandsResponse, format, eventsBufferUsage);
        } catch (IOException x) {
            throw new ControllerException("Failure while retrieving Instance status: " + x.getMessage(), x);
        }
    }

    private void checkNodeStatus0(final UnderstandsResponse<NodeStatusResponseMessage> understandsResponse,
                                  final NodeStatusRequestMessageFormat format,
                                  final EventBufferUsage eventsBufferUsage) throws IOException {
        final NodeStatusResponseMessage status = requestNodeStatus(understandsResponse, format, eventsBufferUsage);

        // NotFound, UnAuthorized and Forbidden are recorded as states instead of thrown. The
        // callers decide whether each one is fatal.
        if (status.isNotFound()) {
            internalNodeStatus.onNodeStatusResponseNotFound();
        } else if (status.isUnAuthorized()) {
            internalNodeStatus.onNodeStatusResponseUnAuthorized();
        } else if (status.isForbidden()) {
            internalNodeStatus.onNodeStatusResponseForbidden();
        } else {
            internalNodeStatus.received(status.getNodeStatus());
        }

        // These run for every response, including error ones. Each step only applies fields that
        // are present, so an error response changes nothing that it lacks.
        configureAgentName(status);
        configureApiVersions(status);
        // This has no effect until the dispatcher has been created by the first sendHostEvents
        // call.
        configureEventsDispatcher(status);
        configureJsonWebToken(status);
    }

    /**
     * Refresh the local {@code jvc.rules} file, by downloading the remote Controller version.
     * Nothing is done if the Node ID is not valid.
     *
     * @throws ControllerException if it is impossible to refresh configuration
     */
    void refreshConfiguration() throws ControllerException {
        // No download is attempted without a Node ID, because every route needs it, or at least
        // needs authenticated credentials.
        if (!nodeCredentials.isNodeIdValid()) {
            return;
        }
        refreshConfiguration(getControllerApi().getRulesRoute(nodeCredentials.getId()));
    }

    private void initializeEventsDispatcher() throws ControllerException {
        // The dispatcher is created once and then reused. It keeps the Node ID and index name from
        // the time it was created, even if the credentials change later.
        if (eventsDispatcher != null)
            return;
        eventsDispatcher = EventsDispatcher.getDispatcher(
                logger,
                controllerMode,
                ElasticsearchTransporter.getValidIndexName(
                        Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ElasticsearchIndex"), controllerMode),
                eventsTransporter,
                nodeCredentials.getId());
    }

    /**
     * Sends security events read from the buffer, unless the Node is deleted.
     *
     * @throws IOException:    if it is not possible to send security events to the controller.
     * @throws ControllerException: if the events dispatcher can not be created.
     */
    void sendHostEvents() throws IOException, ControllerException {
        if (isNodeDeleted()) {  // NodeId is still available but remote Node has been deleted
            return;
        }
        initializeEventsDispatcher();
        eventsDispatcher.sendSecurityEvents(nodeCredentials.getId(), hostEvents, jsonWebToken);
    }

    public EventBufferUsage getEventsBufferUsage() {
        return this.hostEvents.getEventsBufferUsage();
    }

    public String getNodeId() {
        return nodeCredentials.getId();
    }

    public void setEventWriteStatus(EventWriteStatus lastEventWriteStatus) {
        this.lastEventWriteStatus = lastEventWriteStatus;
    }

    void sleep() {
        try {
            // This is a fixed pause of 10 seconds between polls. An interrupt ends the wait early
            // and is not re-raised.
            Thread.sleep(10000L);
        } catch (InterruptedException handled) {
            // interrupted while waiting between Controller polling
        }
    }

    public ControllerModeChecker getControllerModeCheck() {
        return controllerMode;
    }

    public ControllerApi getControllerApi() {
        return controllerMode.getControllerApi();
    }

    public EventVersion getEventVersion() {
        return controllerMode.getEventVersion();
    }

    private void configureAgentName(final NodeStatusResponseMessage status) {
        if (!StringUtils.isBlank(status.getName())) {
            AgentName.setName(status.getName());
        }
    }

    JsonWebToken getJsonWebToken() {
        return jsonWebToken;
    }

    private void configureJsonWebToken(final NodeStatusResponseMessage status) {
        if (!StringUtils.isBlank(status.getJsonWebToken())) {
            jsonWebToken = JsonWebToken.makeFromValue(status.getJsonWebToken());
        }
    }

    private void configureApiVersions(final NodeStatusResponseMessage status) {
        // Upgrades only go one way. Once V2 or event V1 is set it is never downgraded, so a later
        // response that lacks the version has no effect.
        if (!ControllerApi.V2.equals(getControllerApi())) {
            for (Long version : status.getApiVersions()) {
                if (version.equals(ControllerApi.VERSION_2)) {
                    controllerMode.setControllerApi(ControllerApi.V2);
                    break;
                }
            }
        }
        if (!EventVersion.V1.equals(controllerMode.getEventVersion())) {
            for (Long version : status.getEventVersions()) {
                if (version.equals(EventVersion.VERSION_1)) {
                    controllerMode.setEventVersion(EventVersion.V1);
                    break;
                }
            }
        }
    }

    private void configureEventsDispatcher(final NodeStatusResponseMessage status) {
        if (eventsDispatcher == null) {
            return;
        }
        if (status.getEventsBatchSize() != null) {
            eventsDispatcher.setEventsBatchSize(status.getEventsBatchSize());
        }
    }

    private NodeStatusResponseMessage requestNodeStatus(
            final UnderstandsResponse<NodeStatusResponseMessage> understandsResponse,
            final NodeStatusRequestMessageFormat format,
            final EventBufferUsage eventsBufferUsage) throws IOException {

        final NodeStatusRequestMessage request = createNodeStatusRequestMessage(configurationFiles.getRulesFile(), format, eventsBufferUsage);
        final NodeStatusResponseMessage status = transporter.put(nodeCredentials,
                getControllerApi().putNodeStatusRoute(nodeCredentials.getId()), request, new NodeStatusResponseMessage(), jsonWebToken);
        if (understandsResponse != null) {
            understandsResponse.consider(status);
        }
        logger.debug("ManagementConsole.requestNodeStatus() status=" + status);
        return status;
    }


    /**
     * Perform fetch of the configuration from the given route.
     * The fetch is skipped if another download is already in progress.
     *
     * @param route : the route to be fetch, differs according to Controller API
     * @throws ControllerException if it was not able to download remote rules.
     */
    private void refreshConfiguration(final String route) throws ControllerException {
        // getAndSet makes this a single-flight download. A concurrent caller returns at once
        // without an error and without waiting for the file.
        if (!isRulesDownloadInProgress.getAndSet(true)) {
            try {
                transporter.fetchRouteToRecreatedFile(nodeCredentials, route, configurationFiles.getRulesFile(), jsonWebToken);
            } catch (IOException e) {
                throw new ControllerException("AAMS Agent was unable to correctly set the configuration files.", e);
            } finally {
                // The flag is cleared even on failure, so the next call can try again.
                isRulesDownloadInProgress.set(false);
            }
        }
    }

    private NodeStatusRequestMessage createNodeStatusRequestMessage(
            final File rulesFile,
            final NodeStatusRequestMessageFormat format,
            final EventBufferUsage eventsBufferUsage) throws IOException {
        final NodeStatusRequestMessage message =
                NodeStatusRequestMessage.create(
                        getControllerApi(), format, product, applicationFingerprint, nodeFingerprint, eventsBufferUsage, lastEventWriteStatus);
        // The MD5 is only sent when a local rules file exists. A first run sends no checksum, so
        // the Controller cannot match it.
        if (rulesFile.exists()) {
            message.setJvcRulesMd5(ChecksumUtils.calculateMd5Checksum(rulesFile));
        }
        logger.debug("createNodeStatusRequestMessage() = " + message);
        return message;
    }

    private static void overrideSystemProperty(final String key, final String value) {
        System.setProperty(key, value);
    }

}
