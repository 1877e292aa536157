package valvirel.core.logging;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import valvirel.core.utils.AgentInstantiationError;
import valvirel.core.utils.ReflectionUtils;

/**
 * List of {@code key, value} pairs that can be logged in the extension section of CEF format messages.
 */
public final class Extensions {
    private Extensions(){
        // Throws so that even reflective construction fails.
        throw new AgentInstantiationError("Class should not be instantiated");
    }

    /**
     * Extensions that are not required by MC SaaS.
     */
    public static final HashSet<String> EXTENSIONS_NOT_REQUIRED_BY_MC_SAAS = new HashSet<String>();
    static {
        // EVENT_TRIGGERED_TIME is a compile-time constant, so it is already set here although it
        // is declared further down.
        EXTENSIONS_NOT_REQUIRED_BY_MC_SAAS.add(Extensions.EVENT_TRIGGERED_TIME);
    }

    /**
     * This annotation is used to tag all the extension key constants; reserved keys are collected by reflection.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD})
    @interface ExtensionKey {
        // Keys marked reserved are gathered into RESERVED_EXTENSION_KEYS by the static block
        // below; a new reserved key only needs this flag set.
        boolean reserved() default false;
    }

    /**
     * This annotation is used to tag all the constants of the extension values.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD})
    @interface ExtensionValue {
    }

    /**
     * Name of the general purpose agent.
     */
    @ExtensionKey(reserved = true)
    public static final String AGENT_NAME = "agentName";

    /**
     * The action being taken according to an event of security interest.
     */
    @ExtensionKey
    public static final String ACTION = "act";

    /**
     * General purpose information about an event of security interest and valvirel.
     */
    @ExtensionKey
    public static final String MESSAGE = "msg";

    /**
     * Result of an action taken (example: passed or failed).
     */
    @ExtensionKey
    public static final String OUTCOME = "outcome";

    /**
     * String to represent the success result.
     */
    @ExtensionValue
    public static final String SUCCESS = "success";

    /**
     * String to represent the failure result.
     */
    @ExtensionValue
    public static final String FAILURE = "failure";

    /**
     * Type of valvirel rule.
     */
    @ExtensionKey(reserved = true)
    public static final String RULE_TYPE = "ruleType";
    
    /**
     * Security feature.
     */
    @ExtensionKey(reserved = true)
    public static final String SECURITY_FEATURE = "securityFeature";

    /**
     * Name of the attribute referenced in a valvirel event.
     */
    @ExtensionKey
    public static final String ATTRIBUTE = "attribute";
    
    /**
     * Command-line in its entirety.
     */
    @ExtensionKey
    public static final String COMMAND_LINE = "commandLine";

    /**
     * Name of the class.
     */
    @ExtensionKey
    public static final String CLASS_NAME = "className";

    /**
     * Name of the database produced by the vendor (example: Oracle).
     */
    @ExtensionKey
    public static final String DATABASE_VENDOR = "databaseVendor";

    /**
     * The hostname of a source or destination of a valvirel event.
     */
    @ExtensionKey
    public static final String HOSTNAME = "hostname";

    /**
     * Name of the path.
     */
    @ExtensionKey
    public static final String PATH = "path";

    /**
     * IP address of the source or destination of the valvirel event in string format.
     */
    @ExtensionKey
    public static final String LOCAL_IP_ADDRESS = "localIpAddress";

    /**
     * Local name of the source or destination of the valvirel event in string format.
     */
    @ExtensionKey
    public static final String LOCAL_NAME = "localName";

    /**
     * IP port of the source or destination of the valvirel event in string format.
     */
    @ExtensionKey
    public static final String LOCAL_PORT = "localPort";

    /**
     * IP address of the source or destination of the valvirel event in string format.
     */
    @ExtensionKey
    public static final String REMOTE_IP_ADDRESS = "remoteIpAddress";

    /**
     * IP port of the source or destination of the valvirel event in string format.
     */
    @ExtensionKey
    public static final String REMOTE_PORT = "remotePort";

    /**
     * Protocol used to access a remote process.
     */
    @ExtensionKey
    public static final String SUPPORTED_PROTOCOLS = "supportedProtocols";

    /**
     * Payload in the logged event. 
     */
    @ExtensionKey
    public static final String PAYLOAD = "payload";

    /**
     * Reason for taking an action.
     */
    @ExtensionKey
    public static final String REASON = "reason";

    /**
     * Provides stacktrace if the reason is to report an exception.
     */
    @ExtensionKey
    public static final String STACKTRACE = "stacktrace";

    /**
     * Data being taint-tracked.
     */
    @ExtensionKey
    public static final String TAINT_DATA_DESCRIPTION = "taintData";

    /**
     * Source of tainted data.
     */
    @ExtensionKey
    public static final String TAINT_SOURCE = "taintSource";

    /**
     * Bytes limit imposed on something.
     */
    @ExtensionKey
    public static final String BYTES_LIMIT = "bytesLimit";

    /**
     * Bytes being read.
     */
    @ExtensionKey
    public static final String BYTES_READ = "bytesRead";

    /**
     * Limit imposed on something.
     */
    @ExtensionKey
    public static final String LIMIT = "limit";
    
    /**
     * Contains the name of the method from which the attack or error occurred.
     */
    @ExtensionKey
    public static final String METHOD_NAME = "methodName";

    /**
     * (Not required by MC SaaS)
     * The time at which the event related to the activity was received.
     */
    @ExtensionKey(reserved = true)
    public static final String EVENT_TRIGGERED_TIME = "rt";

    /**
     * The hostname of a device.
     */
    @ExtensionKey(reserved = true)
    public static final String DEVICE_HOSTNAME = "dvchost";

    /**
     * The PID of a process.
     */
    @ExtensionKey(reserved = true)
    public static final String PROCESS_ID = "procid";

    /**
     * A unique identifier for a machine.
     */
    @ExtensionKey(reserved = true)
    public static final String NODE_ID = "nodeid";

    /**
     * Validation rule.
     */
    @ExtensionKey
    public static final String VALIDATION_RULE = "validationRule";

    @ExtensionKey
    public static final String VALUE = "value";

    /**
     * New location specified by HTTP Location header response.
     */
    @ExtensionKey
    public static final String REDIRECT_LOCATION = "redirectLocation";

    /**
     * Name of the server handling an HTTP request.
     */
    @ExtensionKey
    public static final String SERVER_NAME = "serverName";

    /**
     * Type of component.
     */
    @ExtensionKey
    public static final String COMPONENT_TYPE = "componentType";

    /**
     * Name of a component.
     */
    @ExtensionKey
    public static final String COMPONENT_NAME = "componentName";

    /**
     * Value of a component.
     */
    @ExtensionKey
    public static final String COMPONENT_VALUE = "componentValue";

    /**
     * URI of an HTTP request.
     */
    @ExtensionKey
    public static final String HTTP_REQUEST_URI = "httpRequestUri";

    /**
     * Internal URI of an HTTP request. The internal URI maybe the same as the HTTP request URI unless the request
     * is redirected.
     */
    @ExtensionKey
    public static final String HTTP_REQUEST_URI_INTERNAL = "internalHttpRequestUri";

    /**
     * ID of an HTTP session.
     */
    @ExtensionKey
    public static final String HTTP_SESSION_ID = "httpSessionId";

    /**
     * Name of a remote user in an HTTP session.
     */
    @ExtensionKey
    public static final String HTTP_REMOTE_USER = "httpRemoteUser";

    /**
     * Name and value pairs in a string of HTTP cookies (for example: key1=value1, key2=value2).
     */
    @ExtensionKey
    public static final String HTTP_COOKIES = "httpCookies";

    /**
     * Origin HTTP headers in a string of key-value pairs.
     * The string format is {@code "[key1=value1] [key2=value2]"}.
     */
    @ExtensionKey
    public static final String HTTP_HEADERS_ORIGIN = "httpHeadersOrigin";

    /**
     * Target HTTP headers in a string of key-value pairs.
     * The string format is {@code "[key1=value1] [key2=value2]"}.
     */
    @ExtensionKey
    public static final String HTTP_HEADERS_TARGET = "httpHeadersTarget";

    /**
     * Name of an HTTP header.
     */
    @ExtensionKey
    public static final String HTTP_HEADER_NAME = "httpHeaderName";

    /**
     * Version of the http application instance
     */
    @ExtensionKey(reserved = true)
    public static final String APP_VERSION = "appVersion";

    /**
     * Filled only by the following static block; it stays empty if that reflection finds no
     * reserved fields.
     */
    public static final HashSet<String> RESERVED_EXTENSION_KEYS = new HashSet<String>();

    static {
        // Reflect on the keys with reserved = true annotation and add them to the RESERVED_EXTENSION_KEYS set.
        // Note: Values can also be reflected upon to produce a set of all values but currently not implemented.
        Map<String, ExtensionKey> annotatedConstantFields =
                ReflectionUtils.getAnnotatedConstantFields(ExtensionKey.class, Extensions.class);

        // The cast is needed because the keys come back from the utility without a usable generic
        // type.
        for(String key : (Set<String>) annotatedConstantFields.keySet()) {
            // Only fields annotated with ExtensionKey appear in the map, so unannotated constants
            // are never reserved.
            if(annotatedConstantFields.get(key).reserved()) {
                RESERVED_EXTENSION_KEYS.add(key);
            }
        }
    }

    /**
     * Checks whether an extension with the supplied {@code key} is not required by MC SaaS.
     *
     * @return {@code true} if the extension has {@code key} as key and is not required by MC SaaS.
     */
    public static boolean isNotRequiredByMcSaas(String key) {

        // We only have one non required by MC SaaS extension explicitly added to the collection for now.
        return EXTENSIONS_NOT_REQUIRED_BY_MC_SAAS.contains(key);
    }
}
