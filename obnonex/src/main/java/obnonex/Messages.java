/*
 * Holds the agent's user-facing text: fixed strings as constants, plus builder methods that splice
 * runtime values into messages. Several builders pick a label through ControllerModeChecker,
 * naming the Web Portal when isPortal is true and the Portal otherwise, while others use the
 * checker's own controllerLabel. The error, warning and activation prefixes are composed from
 * AGENT_NAME, so they share one product name.
 */
package obnonex;

import java.io.File;

import obnonex.connectivity.HttpDestinationImpl;
import obnonex.controller.ControllerApi;
import obnonex.controller.ControllerModeChecker;

/**
 * User messages.
 *
 */
@SuppressWarnings("WeakerAccess")
public final class Messages {

    /**
     * The private constructor blocks instantiation from outside the class, which holds only static
     * members.
     */
    private Messages() {
    }

    /**
     * Concatenated into the prefixes and many builder messages below, so changing it changes all
     * of those texts.
     */
    public static final String AGENT_NAME = "AAMS Agent";
    /**
     * Package-private, like OPTIONS_TABLE_PREFIX, so only classes in the obnonex package can read
     * it.
     */
    static final String PLEASE_CONTACT = "Please contact the Vendor Support team for assistance.";
    static final String OPTIONS_TABLE_PREFIX = "AAMS";
    public static final String WEB_INFO_PREFIX = "See http://www.vendor.example/ for more details";
    /**
     * The error and warning prefixes end with a colon and a space, so callers append the detail
     * directly.
     */
    public static final String OBNONEX_ERROR_PREFIX = AGENT_NAME + " error: ";
    public static final String OBNONEX_WARNING_PREFIX = AGENT_NAME + " warning: ";
    public static final String DEBUG_PREFIX = "DEBUG exception: ";
    /**
     * Begins with a comma, so it continues a preceding clause rather than standing as its own
     * sentence.
     */
    public static final String ERROR_DETAILS_SUFFIX = ", or enable -Doceanic.ShowStart=true for more details.";
    public static final String OBNONEX_ACTIVATION = "Activating "+ AGENT_NAME + ", please wait.";
    /**
     * Package-private: Container throws this on a second construction and the next one from
     * agentmain.
     */
    static final String AGENT_INTIALIZED_EXCEPTION = AGENT_NAME + " already initialized.";
    static final String UNSUPPORTED_STARTUP_ORDER_EXCEPTION = AGENT_NAME + " must be loaded at JVM startup.";
    /**
     * The escaped quotes print the property names inside double quotes.
     */
    public static final String OBNONEX_HOME_IS_NOT_DEFINED_EXCEPTION = "\"OceanicHome\" is not defined, please define a \"oceanic.OceanicHome\" property.";
    public static final String LINKAGE_ERROR_CLASSES_NOT_LOADING_FROM_OBNONEX_JAR = "AAMS classes not loading from " + "\"aams.jar\".";
    public static final String OBNONEX_JAR_MUST_BE_FIRST_EXCEPTION = "\"aams.jar\"" + " must be the first Java Agent in the JVM command line.";
    public static final String LEGACY_LAUNCH_MODE_WARNING = AGENT_NAME + " is using legacy launch mode. Advanced launch mode is recommended.";
    public static final String LABEL_CONTROLLER = "Controller";
    /**
     * Private; it is reached only through label(), as the choice when not in portal mode.
     */
    private static final String LABEL_MANAGEMENT_CONSOLE = "Portal";
    public static final String LABEL_ELASTICSEARCH = "Elasticsearch";
    public static final String LABEL_WEB_PORTAL = "Web Portal";
    public static final String JDK_7_MINUS_TLS_V_1_2_ENFORCED = "Agent connections to Web Portal will utilize TLSv1.2";
    public static final String TLS_V_1_2_NOT_SUPPORTED = "This JDK does not support TLSv1.2";
    public static final String NEW_INSTANCE_APPLIER_RULES = AGENT_NAME + " info: Security Rules received and applied.";
    public static final String UNKNOWN_PRODUCT = "Product configured is not one of \"Upgrade\", \"Patch\" or \"Secure\". Please verify your configuration.";
    public static final String FILE_LOGGER_OUTPUT_MISCONFIGURED = "There is a problem with the path specified in property \"oceanic.debug.transport.file\"";
    public static final String WARN_IGNORING_MC_RELAY =
            "Ignoring option 'ControllerRelay'. Connection to Portal is not secure. There is no need to use Relay.";

    public static final String WARN_IGNORING_ES_RELAY =
            "Ignoring option 'ElasticsearchRelay'. Connection to Elasticsearch is not secure. There is no need to use Relay.";
    public static final String WARN_RELAY_ALREADY_RUNNING = "Relay is already running.";

    /**
     * The fixed form; encryptionOperationFailed below appends a reason supplied by the caller
     * instead.
     */
    public static final String ENCRYPTION_OPERATION_IS_NOT_POSSIBLE = "Encryption operation is not possible. (Bad input or parameters)";
    public static final String CUSTOM_TRUST_STORE_NOT_SUPPORTED = "Custom trust store is not suppored for connections to Web Portal.";
    /**
     * Only the constant names carry the AWS_ prefix; the texts themselves refer to
     * oceanic.accessKey and oceanic.secretKey.
     */
    public static final String AWS_ACCESS_KEY_IS_MANDATORY = "When using Web Portal flag oceanic.accessKey is mandatory.";
    public static final String AWS_SECRET_KEY_IS_MANDATORY = "When using Web Portal flag oceanic.secretKey is mandatory.";
    public static final String UNABLE_TO_SET_CONFIG_FILES_EXCEPTION_MESSAGE = "AAMS Agent was unable to correctly set the configuration files.";
    public static final String FAILED_GET_JVM_ARGUMENTS = "Failed to get JVM arguments";

    /**
     * Returns LABEL_WEB_PORTAL when modeChecker.isPortal() is true, else LABEL_MANAGEMENT_CONSOLE
     * ("Portal"); a null checker throws NullPointerException.
     */
    private static String label(ControllerModeChecker modeChecker) {
        return modeChecker.isPortal()? LABEL_WEB_PORTAL : LABEL_MANAGEMENT_CONSOLE;
    }

    /**
     * Example: in portal mode this yields "AAMS Agent info: New Instance detected. Registering
     * with Web Portal ...".
     */
    public static String newInstanceMessage(ControllerModeChecker modeChecker) {
        return AGENT_NAME +" info: New Instance detected. Registering with " + label(modeChecker) + " ...";
    }

    public static String newInstanceAwaitingRules(ControllerModeChecker modeChecker) {
        return AGENT_NAME +" info: Instance awaiting configuration update from " + label(modeChecker) + ".";
    }

    /**
     * Example: outside portal mode this gives "AAMS Agent info: Portal is unavailable at present.
     * Instance will try to reconnect later.".
     */
    public static String controllerUnavailableRetry(ControllerModeChecker modeChecker) {
        return AGENT_NAME +" info: " + label(modeChecker) + " is unavailable at present. Instance will try to reconnect later.";
    }

    /**
     * The label comes from HttpDestinationImpl.ELASTICSEARCH, not from the LABEL_ELASTICSEARCH
     * constant above.
     */
    public static String elasticSearchNotConfigured() {
        return HttpDestinationImpl.ELASTICSEARCH.getLabel() + " is not configured.";
    }

    /**
     * Uses the same portal or non-portal label as the instance messages above.
     */
    public static final String handshakeExceptionMessage(final ControllerModeChecker modeChecker) {
        return "\"Agent is unable to contact " + label(modeChecker) + "." +
                " This might be caused by an old Java version lacking required encryption algorithm.";
    }

    public static String startingProduct(Product product) {
        return "Starting " + Messages.AGENT_NAME;
    }

    public static final String encryptionOperationFailed(String encryptionOperationFailedReason) {
        return "Encryption operation failed. " + encryptionOperationFailedReason;
    }

    /**
     * The File is concatenated through its string form, so the path appears as it was constructed,
     * not resolved.
     */
    public static String invalidObnonexHomeException(File obnonexHome) {
        return "Invalid \"OceanicHome\"=" + obnonexHome + "\". Property value must be a readable directory.";
    }

    public static String obnonexFileNotFound(File obnonexFile) {
        return "\"" + obnonexFile + "\" does not exist, or cannot be read.";
    }

    /**
     * Takes the already-parsed major version: for example, 9 gives "Unsupported Java version 9.
     * AAMS Agent requires Java SE 7, 8, 11 or later.".
     */
    public static String unsupportedJavaVersion(int javaVersion) {
        return "Unsupported Java version " + javaVersion + ". " +
                AGENT_NAME + " requires Java SE 7, 8, 11 or later.";
    }

    /**
     * Takes the raw version string, unlike unsupportedJavaVersion, which takes an int.
     */
    public static String unknownJavaVersion(String javaVersion) {
        return "Unknown Java version \"" + javaVersion + "\".";
    }

    public static String connectionNotConfiguredCorrectly(String s) {
        return "\"" + s + "\" is not configured correctly." +
                " Connection will not be secure despite having custom trust store defined.";
    }

    public static String warnRentryToMain(String args) {
        return "Reentry to main with args: " + args;
    }

    public static String warnConsoleLogInitialization(Exception e) {
        return "Console log file initialization failed: " + e;
    }

    public static String warnIgnoringArgument(final String arg) {
        // Uses Container's fully qualified name, obnonex.Container, so the text names the main
        // class that host options must precede.
        return "Ignoring option \"" + arg + "\". Host options must come before " + Container.class.getName() + ".";
    }

    public static String newInstanceId(String instanceId) {
        return AGENT_NAME +" info: Registration successful. Assigned Instance id: " + instanceId + ".";
    }

    /**
     * Portal mode omits any address; otherwise serverUrlChecked is appended after the word "at".
     */
    public static String instanceNeedAcknowledge(final ControllerModeChecker modeChecker, final String serverUrlChecked) {
        return modeChecker.isPortal() ?
                AGENT_NAME +" info: Instance awaiting authorization. Visit Web Portal."
                : AGENT_NAME +" info: Instance awaiting authorization. Visit " + "Portal" + " at " + serverUrlChecked + " ...";
    }

    public static String invalidAgentEnvironment(String agentEnvironment){
        return "Invalid environment was selected: \"" + agentEnvironment + "\".";

    }

    /**
     * Only the exception's message is included, so an exception without one prints the text
     * "null".
     */
    public static String warnFailedToGetPid(final Exception e) {
        return "Failed to get PID for log file(s), setting it to -1. "+e.getMessage();
    }

    public static String warnAllowingHostJavaAgent(final String arg) {
        return "Allowing host javaagent: " + arg;
    }

    public static String warnAllowingHostProperty(final String arg) {
        return "Allowing host property " + arg;
    }

    public static String warnIgnoringAdvancedLaunchModeOption(final String arg) {
        return "Ignoring option that requires advanced launch mode: " + arg;
    }

    public static String warnTransformingCommand(final String arg, final String appended) {
        return "Transforming command argument " + arg + " to " + appended;
    }

    /**
     * Both class-path values are shown in -Djava.class.path= form, before and after the change.
     */
    public static String warnTransformingJavaClassPath(final String originalClassPath, final String appended) {
        return "Transforming guest property " +
                "-Djava.class.path=" + originalClassPath
                + " to -Djava.class.path=" + appended;
    }


    public static String transportDebugSessionStarted(final String guestPid) {
        return "New transport debug session started for PID: " + guestPid;
    }

    public static String elasticsearchConnectivityTestFailed(final String message) {
        return "Connectivity test to Elasticsearch failed. " + message;
    }

    public static String eventsConnectivityTestFailed(final String message) {
        return "Connectivity test failed. " + message;
    }

    /**
     * The configured index name is wrapped in single quotes.
     */
    public static String invalidCharacterInIndexName(final String indexNmae) {
        return "Configured elasticsearch index name '"+indexNmae+"' contains invalid characters";
    }

    /**
     * Joins the mode label with ControllerApi.getLabel(), e.g. "Configured Web Portal in "
     * followed by that API label.
     */
    public static String selectedControllerApi(final ControllerModeChecker controllerMode, final ControllerApi api) {
        return "Configured "+label(controllerMode)+" in "+api.getLabel();
    }

    public static String unusedProperty(String propertyName) {
        // The backslashes before the single quotes change nothing in a Java string, so the
        // property name prints in plain single quotes.
        return AGENT_NAME + " property \'" + propertyName + "\' is specified, but not required in this configuration.";
    }

    /**
     * This and the next two builders use modeChecker.controllerLabel() rather than the private
     * label helper.
     */
    public static String registrationWasNotCompletedExceptionMessage(ControllerModeChecker modeChecker) {
        return AGENT_NAME + " registration was not completed on the " + modeChecker.controllerLabel();
    }

    public static String invalidCredentialsExceptionMessage(ControllerModeChecker modeChecker) {
        return "Invalid credentials. " + modeChecker.controllerLabel() + " was unable to authorize this Instance";
    }

    public static String controllerUnreachableExceptionMessage(ControllerModeChecker modeChecker, String controllerUrl) {
        return modeChecker.controllerLabel() + " unreachable at " + controllerUrl;
    }

    /**
     * Puts FAILED_GET_JVM_ARGUMENTS and a colon in front of the exception's message.
     */
    public static String failedToGetVMArguments(Exception e) {
        return FAILED_GET_JVM_ARGUMENTS +": " + e.getMessage();
    }

    /**
     * Quotes the path as given and names the OceanicProperties property that defined it.
     */
    public static String invalidObnonexPropertiesFile(String fileObnonexPropertiesFile) {
        return "AAMS Agent properties file " + "\"" + fileObnonexPropertiesFile + "\" defined by property " +
                "\"OceanicProperties\" does not exist or is inaccessible.";
    }



}
