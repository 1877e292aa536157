package obnonex.utils;

/**
 * Property names read as user options; the string values are the keys looked up, so renaming a
 * value breaks existing configuration.
 */
public class UserOptions {

	/**
	 * If set, allows us to run the UNIT_TEST class and exit right away
	 */
	public static final String HOST_UNIT_TESTS_RUN_AND_EXIT = "oceanic.debug.unittest";
	
	// --- Generic host identifier.
	
    /**
     * States the name of this agent.
     */
    public static final String AGENT_NAME = "oceanic.agent.name";
	
	/**
	 * Set from the command line to get the JVM Name
	 */
	@Deprecated
	public static final String JVM_NAME = "oceanic.jvm.name";

	/**
	 * Set from the command line to tell the system to auto generate a jvm name
	 */	
	@Deprecated
	public static final String AUTO_GENERATE_NAME = "oceanic.jvm.autoname";
	
	/**
	 * Java Virtual Container name
	 */
	@Deprecated
	public static final String JVC_NAME = "oceanic.jvc.name";
	
	/**
	 * Java Virtual Container Autoname
	 */
	@Deprecated
	public static final String JVC_AUTONAME = "oceanic.jvc.autoname";
	
	/**
	 * Java Virtual Container Autoname Prefix
	 */
	@Deprecated
	public static final String JVC_AUTONAME_PREFIX = "oceanic.jvc.autoname.prefix";
	
	/**
	 * The key is case-sensitive, so it must keep its mixed-case spelling exactly.
	 */
	public static final String AGENT_ENVIRONMENT = "oceanic.AgentEnvironment";
	
	// AWS Environments
	
	public static final String AWS_ACCESS_KEY = "oceanic.accessKey";
	/**
	 * This constant is only the name of the property; the secret itself is supplied through that
	 * property.
	 */
	public static final String AWS_SECRET_KEY = "oceanic.secretKey";
	public static final String AWS_REGION = "oceanic.region";

	
	
    // Property names: Controller.
    public static final String PROPERTY_CONTROLLER_PRESENT = "ControllerPresent";
    /**
     * The controller keys use no prefix, unlike the "oceanic." keys above.
     */
    public static final String PROPERTY_CONTROLLER_SECURE = "ControllerSecure";
    public static final String PROPERTY_CONTROLLER_HOST = "ControllerHost";
    public static final String PROPERTY_CONTROLLER_PORT = "ControllerPort";
    public static final String PROPERTY_CONTROLLER_RELAY = "ControllerRelay";
    public static final String PROPERTY_CONTROLLER_RELAY_PORT = "ControllerRelayPort";
    public static final String PROPERTY_CONTROLLER_RELAY_JAVA_PATH = "ControllerRelayJavaPath";
    
    // Property names: Elasticsearch.
    public static final String PROPERTY_ELASTICSEARCH_PRESENT = "ElasticsearchPresent";
    public static final String PROPERTY_ELASTICSEARCH_SECURE = "ElasticsearchSecure";
    public static final String PROPERTY_ELASTICSEARCH_HOST = "ElasticsearchHost";
    public static final String PROPERTY_ELASTICSEARCH_PORT = "ElasticsearchPort";
    public static final String PROPERTY_ELASTICSEARCH_INDEX = "ElasticsearchIndex";
    
    /**
     * The Elasticsearch relay settings are separate keys from the direct host and port.
     */
    public static final String PROPERTY_ELASTICSEARCH_RELAY = "ElasticsearchRelay";
    public static final String PROPERTY_ELASTICSEARCH_RELAY_PORT = "ElasticsearchRelayPort";
    
    /**
     * Deprecated; the username and password keys below sit alongside it.
     */
    @Deprecated
    public static final String PROPERTY_ELASTICSEARCH_KEY = "ElasticsearchKey";    
    public static final String PROPERTY_ELASTICSEARCH_USERNAME = "ElasticsearchUsername";
    public static final String PROPERTY_ELASTICSEARCH_PASSWORD = "ElasticsearchPassword";
}
