/*
 * Defines the names of configuration flags as string constants, and uses @FlagInfo to attach to
 * each one its value type, an optional default written as text, and the feature group it belongs
 * to. Nothing here reads, parses or checks a value, so the runtime behaviour of each flag is
 * decided wherever these constants and annotations are consumed. Every annotated key begins with
 * OCEANIC_PREFIX. The three AGENT_ENVIRONMENT_ values are plain option values: they have no prefix
 * and no annotation. Every default shown is given as a string literal, even for INT and BOOLEAN
 * flags.
 */
package valvirel.core.config;

/**
 * Every field is a static final String set from a literal, so each is a compile-time constant.
 * Java copies the text into any class that uses it, so a changed key reaches other classes only
 * after they are recompiled.
 */
public final class UserOptions {
    public static final String OCEANIC_PREFIX = "oceanic.";

    @Deprecated
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.JVM)
    public static final String JVM_NAME = "oceanic.jvm.name";

    /**
     * This key and JVC_AUTONAME are separate BOOLEAN flags that both default to false. Nothing in
     * this class links them.
     */
    @Deprecated
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.JVM)
    public static final String AUTO_GENERATE_NAME = "oceanic.jvm.autoname";

    /**
     * This key has the concrete default text "jvc-1", while JVM_NAME and JVC_AUTONAME_PREFIX
     * declare no default at all.
     */
    @Deprecated
    @FlagInfo(type = FlagValueType.STRING, value = "jvc-1", feature = FlagFeature.JVM)
    public static final String JVC_NAME = "oceanic.jvc.name";

    @Deprecated
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.JVM)
    public static final String JVC_AUTONAME = "oceanic.jvc.autoname";

    @Deprecated
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.JVM)
    public static final String JVC_AUTONAME_PREFIX = "oceanic.jvc.autoname.prefix";

    /**
     * The value is set explicitly to the empty string here. Keys that omit value instead get
     * whatever default FlagInfo declares for that attribute, so the two cases need not be the
     * same.
     */
    @FlagInfo(type = FlagValueType.STRING, value = "", feature = FlagFeature.JVM)
    public static final String AGENT_NAME = "oceanic.agent.name";

    /**
     * This key is grouped under SECURITY although its neighbours are JVM. The feature is set key
     * by key, so a key's position in this class says nothing about its group.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SECURITY)
    public static final String APPLY_INTERNAL_PATCHES = "oceanic.ApplyInternalPatches";

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.JVM)
    public static final String PRINT_STDIO_TO_HOST = "oceanic.print_stdio_to_host";

    /**
     * Package-private, unlike the other keys, so only code in valvirel.core.config can name it
     * directly.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.JVM)
    static final String PRINT_FLAGS_FINAL = "oceanic.PrintFlagsFinal";

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "true", feature = FlagFeature.JVM)
    public static final String RUN_SHUTDOWN_HOOKS_ON_EXIT = "oceanic.run_shutdown_hooks_on_exit";

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "true", feature = FlagFeature.JVM)
    public static final String ALLOC_UTF16_STRINGS = "oceanic.AllocUTF16Strings";

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.JVM)
    public static final String RUN_FINALIZERS_ON_EXIT = "oceanic.run_finalizers_on_exit";

    /**
     * This key and USE_VM_TYPE_ANNOTATIONS_ATTRIBUTES are independent flags that both default to
     * true.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "true", feature = FlagFeature.JVM)
    public static final String USE_VM_SIGNATURE_ATTRIBUTES = "oceanic.UseVMSignatureAttributes";

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "true", feature = FlagFeature.JVM)
    public static final String USE_VM_TYPE_ANNOTATIONS_ATTRIBUTES = "oceanic.UseVMTypeAnnotationsAttributes";

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.JVM)
    public static final String VERBOSE_STACK_TRACE = "oceanic.VerboseStackTrace";

    /**
     * This key defaults to true, while VERIFY_CLASS_FILE_VERSION below defaults to false. Read the
     * default attribute rather than the name to learn a flag's starting state.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "true", feature = FlagFeature.JVM)
    public static final String NO_VERIFY = "oceanic.NoVerify";

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.JVM)
    public static final String VERIFY_CLASS_FILE_VERSION = "oceanic.VerifyClassFileVersion";

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "true", feature = FlagFeature.JVM)
    public static final String USE_NSLR = "oceanic.UseNSLR";

    /**
     * The default text "96" must be readable as an integer because the type is INT. The key sits
     * beside USE_NSLR, which defaults to true.
     */
    @FlagInfo(type = FlagValueType.INT, value = "96", feature = FlagFeature.JVM)
    public static final String NSLR_BITS = "oceanic.NSLRBits";

    @FlagInfo(type = FlagValueType.INT, value = "49150", feature = FlagFeature.JVM)
    public static final String COMPACT_CONSTANT_POOL_THRESHOLD = "oceanic.CompactConstantPoolThreshold";

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.JVM)
    public static final String USE_DELEGATED_ACCESSORS = "oceanic.UseDelegatedAccessors";

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "true", feature = FlagFeature.JVM)
    public static final String USE_SHARED_SECRETS_FOR_STACK_TRACES = "oceanic.UseSharedSecretsForStackTraces";

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.JVM)
    public static final String DECODE_UNKNOWN_VM_EXCEPTIONS = "oceanic.DecodeUnknownVMExceptions";

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.JVM)
    public static final String ALLOW_STRING_REFLECTION = "oceanic.AllowStringReflection";

    /**
     * This key and EMULATE_JRE_NATIVE_LIBRARIES both hold comma-separated names with no spaces.
     * Their defaults share no name, so with default settings a library appears in at most one of
     * the two lists.
     */
    @FlagInfo(type = FlagValueType.STRING, value = "j2ucrypto,j2pkcs11", feature = FlagFeature.JVM)
    public static final String LOAD_JRE_NATIVE_LIBRARIES = "oceanic.LoadJRENativeLibraries";

    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.JVM, value = "cmm,awt,fontmanager,management,net,nio,unpack,jaas_unix,jpeg,rmi,lcms,dcpr,zip,w2k_lsa_auth,sunmscapi")
    public static final String EMULATE_JRE_NATIVE_LIBRARIES = "oceanic.EmulateJRENativeLibraries";

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.JVM)
    public static final String JNI_MODE = "oceanic.jnimode";

    /**
     * This is the only key in the class under the GUEST feature; every other key uses JVM,
     * SECURITY, LAUNCHER or MC.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.GUEST)
    public static final String USE_ACC_IS_AUTHORIZED = "oceanic.UseACCIsAuthorized";

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.JVM)
    public static final String COMPILE_ALL_CLASSES = "oceanic.CompileAllClasses";

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.JVM)
    public static final String USE_SYSTEM_COMPILER = "oceanic.UseSystemCompiler";

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.JVM)
    public static final String PREFER_RETRANSFORM_CLASSES = "oceanic.PreferRetransformClasses";

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.JVM)
    public static final String USE_CLASS_FOR_NAME_INITIALIZE = "oceanic.UseClassForNameInitialize";

    /**
     * This key is grouped under SECURITY with a default of true, unlike the surrounding JVM keys.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "true", feature = FlagFeature.SECURITY)
    public static final String VIRTUALIZE_RT_JAR_MANIFEST = "oceanic.VirtualizeRTJarManifest";

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "true", feature = FlagFeature.JVM)
    public static final String HIDE_OBNONEX_CLASS_PATH = "oceanic.HideObnonexClassPath";

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.JVM)
    public static final String SUPPORT_DYNATRACE = "oceanic.SupportDynatrace";

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "true", feature = FlagFeature.JVM)
    public static final String HIDE_DYNATRACE_WARNINGS = "oceanic.HideDynatraceWarnings";

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.JVM)
    public static final String IGNORE_FATAL_JVM_BUGS = "oceanic.IgnoreFatalJVMBugs";

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "true", feature = FlagFeature.JVM)
    public static final String ACCELERATE_CLASS_FOR_NAME = "oceanic.AccelerateClassForName";

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "true", feature = FlagFeature.JVM)
    public static final String ACCELERATE_READ_OBJECTS = "oceanic.AccelerateReadObjects";

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.JVM)
    public static final String ACCELERATE_PRIVILEGED_ACTIONS = "oceanic.AcceleratePrivilegedActions";

    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.JVM)
    public static final String STACKLESS_EXCEPTIONS = "oceanic.StacklessExceptions";

    @FlagInfo(type = FlagValueType.INT, value = "1000", feature = FlagFeature.JVM)
    public static final String ZIP_ENTRY_CACHE_THRESHOLD = "oceanic.ZipEntryCacheThreshold";

    /**
     * The default is the four-letter string literal "null", not a Java null reference. CONSOLE_LOG
     * and BUILT_IN_PROFILER use the same text.
     */
    @FlagInfo(type = FlagValueType.STRING, value = "null", feature = FlagFeature.JVM)
    public static final String LATEST_USER_DEFINED_LOADER_DEFAULT = "oceanic.LatestUserDefinedLoaderDefault";

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.JVM)
    public static final String STRIP_STACKMAP_TABLES_FROM_JAVA6 = "oceanic.StripStackMapTablesFromJava6";

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.JVM)
    public static final String COMPILE_OVERSIZED_METHODS = "oceanic.CompileOversizedMethods";

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.JVM)
    public static final String ENABLE_PARALLEL_STARTUP_FOR_RENSERVER = "oceanic.EnableParallelStartupForRENServer";

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.JVM)
    public static final String LOCK_AGENT_STARTUP = "oceanic.LockAgentStartup";

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.JVM)
    public static final String TRACE_MODULE_SUPPORT = "oceanic.TraceModuleSupport";

    /**
     * The constant name and the key text differ here and in OBNONEX_AGENT, OBNONEX_PROPERTIES and
     * the two trust-store keys. A setting is identified by its key text, not by the constant name,
     * so search for both when tracing a flag.
     */
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.LAUNCHER)
    public static final String OBNONEX_HOME = "oceanic.OceanicHome";

    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.LAUNCHER)
    public static final String CONTAINER_HOME = "oceanic.ContainerHome";

    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.LAUNCHER)
    public static final String OBNONEX_AGENT = "oceanic.OceanicAgent";

    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.LAUNCHER)
    public static final String OBNONEX_PROPERTIES = "oceanic.OceanicProperties";

    /**
     * This is the only LAUNCHER key with a BOOLEAN type that is not one of the start-display
     * switches below.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.LAUNCHER)
    public static final String ANY_JDK = "oceanic.AnyJDK";

    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.MC)
    public static final String SHARED_PROPERTIES = "oceanic.SharedProperties";

    /**
     * SHOW_START and HIDE_START are separate flags that both default to false. Nothing in this
     * class decides which one wins if both are set.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.LAUNCHER)
    public static final String SHOW_START = "oceanic.ShowStart";

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.LAUNCHER)
    public static final String HIDE_START = "oceanic.HideStart";

    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.LAUNCHER)
    public static final String ALLOW_VM_AGENTS = "oceanic.AllowVMAgents";

    /**
     * This key and ALLOW_VM_AGENTS are STRING flags with no default, grouped under LAUNCHER.
     */
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.LAUNCHER)
    public static final String ALLOW_VM_PROPERTIES = "oceanic.AllowVMProperties";

    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.LAUNCHER)
    public static final String ABSOLUTE_PATH_PROPERTIES = "oceanic.AbsolutePathProperties";

    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.MC)
    public static final String MC_ORG_ID = "oceanic.OrgId";

    /**
     * These keys only name where credentials are supplied. The class holds key names and no
     * credential values, and none of these keys declares a default.
     */
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.MC)
    public static final String AWS_ACCESS_KEY = "oceanic.accessKey";

    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.MC)
    public static final String AWS_SECRET_KEY = "oceanic.secretKey";

    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.MC)
    public static final String AWS_REGION = "oceanic.region";

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "true", feature = FlagFeature.MC)
    public static final String MC_CONTROLLER_PRESENT = "oceanic.ControllerPresent";

    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.MC)
    public static final String MC_CONTROLLER_UNAVAILABLE_ACTION = "oceanic.ControllerUnavailableAction";

    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.MC)
    public static final String MC_CONTROLLER_HOST = "oceanic.ControllerHost";

    /**
     * This port is typed STRING rather than INT, as are MC_CONTROLLER_RELAY_PORT,
     * MC_ELASTICSEARCH_RELAY_PORT and ELASTICSEARCH_PORT. Their flag type alone does not mark them
     * as numbers, even where the default text is numeric.
     */
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.MC)
    public static final String MC_CONTROLLER_PORT = "oceanic.ControllerPort";

    /**
     * This key is a STRING with no default. By contrast, ELASTICSEARCH_SECURE is a BOOLEAN
     * defaulting to false, and the certificate-validation key below is a BOOLEAN defaulting to
     * true.
     */
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.MC)
    public static final String MC_CONTROLLER_SECURE = "oceanic.ControllerSecure";

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "true", feature = FlagFeature.MC)
    public static final String MC_CONTROLLER_SSL_CERT_VALIDATION = "oceanic.ControllerSSLCertificateValidation";

    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.MC)
    public static final String MC_CONTROLLER_KEY = "oceanic.ControllerKey";

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.MC)
    public static final String MC_CONTROLLER_RELAY = "oceanic.ControllerRelay";

    /**
     * The key text ends in "JavaPath" although the constant name does not.
     */
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.MC)
    public static final String MC_CONTROLLER_RELAY_JAVA = "oceanic.ControllerRelayJavaPath";

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.MC)
    public static final String MC_CONTROLLER_RELAY_DAEMON = "oceanic.ControllerRelayDaemon";

    /**
     * The relay port default is the text "48080", and the Elasticsearch relay port below defaults
     * to the text "49200". Both are given as strings under a STRING type.
     */
    @FlagInfo(type = FlagValueType.STRING, value = "48080", feature = FlagFeature.MC)
    public static final String MC_CONTROLLER_RELAY_PORT = "oceanic.ControllerRelayPort";

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.MC)
    public static final String MC_ELASTICSEARCH_RELAY = "oceanic.ElasticsearchRelay";

    @FlagInfo(type = FlagValueType.STRING, value = "49200", feature = FlagFeature.MC)
    public static final String MC_ELASTICSEARCH_RELAY_PORT = "oceanic.ElasticsearchRelayPort";

    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.MC)
    public static final String MC_NODE_ID = "oceanic.NodeId";

    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.MC)
    public static final String MC_NODE_PASSWORD = "oceanic.NodePassword";

    /**
     * Password that decrypts the launcher's <code>ENC(...)</code> property values.
     */
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.MC)
    public static final String MC_ENCRYPTION_PASSWORD = "oceanic.EncryptionPassword";

    /**
     * This key uses the same "null" text default as LATEST_USER_DEFINED_LOADER_DEFAULT, here under
     * the LAUNCHER feature.
     */
    @FlagInfo(type = FlagValueType.STRING, value = "null", feature = FlagFeature.LAUNCHER)
    public static final String CONSOLE_LOG = "oceanic.ConsoleLog";

    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.MC)
    public static final String OBNONEX_TRUST_STORE = "oceanic.trustStore";

    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.MC)
    public static final String OBNONEX_TRUST_STORE_PASSWORD = "oceanic.trustStorePassword";

    @FlagInfo(type = FlagValueType.STRING, value = "null", feature = FlagFeature.LAUNCHER)
    public static final String BUILT_IN_PROFILER = "oceanic.BuiltInProfiler";

    /**
     * This key defaults to true under LAUNCHER, so it starts enabled unless a user sets it
     * otherwise.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "true", feature = FlagFeature.LAUNCHER)
    public static final String PROBE_JAVA_VM = "oceanic.ProbeJavaVM";

    public static final String AGENT_ENVIRONMENT_NGWAF = "ngwaf";
    public static final String AGENT_ENVIRONMENT_PATCH = "patch";
    public static final String AGENT_ENVIRONMENT_SECURE = "secure";

    @FlagInfo(type = FlagValueType.STRING, value = AGENT_ENVIRONMENT_SECURE, feature = FlagFeature.LAUNCHER)
    public static final String AGENT_ENVIRONMENT = "oceanic.AgentEnvironment";

    /**
     * This key defaults to true, while ELASTICSEARCH_SECURE defaults to false. Each of these flags
     * has its own default rather than a shared one.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "true", feature = FlagFeature.MC)
    public static final String ELASTICSEARCH_PRESENT = "oceanic.ElasticsearchPresent";

    @FlagInfo(type = FlagValueType.STRING, value = "8443", feature = FlagFeature.MC)
    public static final String ELASTICSEARCH_HOST = "oceanic.ElasticsearchHost";

    @FlagInfo(type = FlagValueType.STRING, value = "9200", feature = FlagFeature.MC)
    public static final String ELASTICSEARCH_PORT = "oceanic.ElasticsearchPort";

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.MC)
    public static final String ELASTICSEARCH_SECURE = "oceanic.ElasticsearchSecure";

    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.MC)
    public static final String ELASTICSEARCH_INDEX = "oceanic.ElasticsearchIndex";

    @Deprecated
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.MC)
    public static final String ELASTICSEARCH_KEY = "oceanic.ElasticsearchKey";

    /**
     * The username and password keys have no defaults. They sit after the deprecated
     * ELASTICSEARCH_KEY, which still carries a STRING type.
     */
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.MC)
    public static final String ELASTICSEARCH_USERNAME = "oceanic.ElasticsearchUsername";

    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.MC)
    public static final String ELASTICSEARCH_PASSWORD = "oceanic.ElasticsearchPassword";

    /**
     * The default mode is the upper-case text "LOCAL". LOG_PROPERTY_REMOTE_HOST, next to it,
     * declares no default.
     */
    @FlagInfo(type = FlagValueType.STRING, value = "LOCAL", feature = FlagFeature.SECURITY)
    public static final String LOG_PROPERTY_LOG_MODE = "oceanic.log.mode";

    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.SECURITY)
    public static final String LOG_PROPERTY_REMOTE_HOST = "oceanic.log.host";

    /**
     * This deprecated key keeps its STRING type and SECURITY feature, like the other deprecated
     * keys.
     */
    @Deprecated
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.SECURITY)
    public static final String RULES_LOG_PATH = "oceanic.rules.log";

    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.SECURITY)
    public static final String LOG_PROPERTY_FILE_NAME = "oceanic.log.file";

    @FlagInfo(type = FlagValueType.INT, value = "10MB", feature = FlagFeature.SECURITY)
    public static final String LOG_PROPERTY_MAX_FILE_SIZE_BYTES = "oceanic.log.file.maxsize";

    /**
     * This INT key defaults to 1, and the daily-rotation switch next to it defaults to false. This
     * class gives each of the three file-log settings its own independent default.
     */
    @FlagInfo(type = FlagValueType.INT, value = "1", feature = FlagFeature.SECURITY)
    public static final String LOG_PROPERTY_MAX_BACKUP_INDEX = "oceanic.log.file.maxindex";

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SECURITY)
    public static final String LOG_PROPERTY_ROTATE_DAILY = "oceanic.log.file.rotatedaily";

    /**
     * This key sets an explicit empty default rather than omitting value, unlike DOMAIN_NAME_HOST
     * below.
     */
    @FlagInfo(type = FlagValueType.STRING, value = "", feature = FlagFeature.SECURITY)
    public static final String CEF_REDACTION = "oceanic.log.cef.redaction";

    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.SECURITY)
    public static final String DOMAIN_NAME_HOST = "oceanic.log.DomainNameHost";

    /**
     * The five unsafe keys are independent booleans that all default to false. Their key text uses
     * lower-case underscore words after a dotted group, not the CamelCase used by most keys, so
     * copy the exact text when adding or matching one.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SECURITY)
    public static final String UNSAFE_DISABLE_ZEROING_ON_ALLOC = "oceanic.unsafe.disable_zeroing_on_alloc";

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SECURITY)
    public static final String UNSAFE_DISABLE_ZEROING_ON_FREE = "oceanic.unsafe.disable_zeroing_on_free";

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SECURITY)
    public static final String UNSAFE_ENABLE_ADDRESS_OBFUSCATION = "oceanic.unsafe.enable_address_obfuscation";

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SECURITY)
    public static final String UNSAFE_ENABLE_PROTECTED_UNSAFE = "oceanic.unsafe.enable_protected_unsafe";

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SECURITY)
    public static final String UNSAFE_ERROR_ON_ILLEGAL_ACCESS = "oceanic.unsafe.error_on_illegal_access";

    /**
     * Neither the local rules file nor the rules directory declares a default; both are STRING
     * keys under SECURITY.
     */
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.SECURITY)
    public static final String LOCAL_RULES_FILE_PATH = "oceanic.rules.local";

    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.SECURITY)
    public static final String RULES_DIR = "oceanic.rules.dir";

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SECURITY)
    public static final String RULES_AUTORELOAD_ENABLED = "oceanic.rules.autoreload";

    /**
     * The interval has a default of 5 even though RULES_AUTORELOAD_ENABLED defaults to false. No
     * unit is stated in this class.
     */
    @FlagInfo(type = FlagValueType.INT, value = "5", feature = FlagFeature.SECURITY)
    public static final String RULES_AUTORELOAD_INTERVAL = "oceanic.rules.autoreload.interval";

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "true", feature = FlagFeature.SECURITY)
    public static final String FAST_STRING_LEXING = "oceanic.FastStringLexing";

    /**
     * The key text reads "HtmlLexerByteEncoding" while the constant name omits "Html". No default
     * is declared.
     */
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.SECURITY)
    public static final String LEXER_BYTE_ENCODING = "oceanic.HtmlLexerByteEncoding";

    /**
     * The constant is named OVERRIDE_SECURITY_MANAGER, but its key text reads
     * "DisableSecurityManager". Users set the key text, so search for both names.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SECURITY)
    public static final String OVERRIDE_SECURITY_MANAGER = "oceanic.DisableSecurityManager";

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SECURITY)
    public static final String DISABLE_TAINT_METADATA = "oceanic.DisableTaintMetadata";

    @FlagInfo(type = FlagValueType.STRING, value = "", feature = FlagFeature.SECURITY)
    public static final String SESSION_COOKIE_NAME = "oceanic.SessionCookieName";

    /**
     * Both taint limits are INT flags: 50000 for data flows and 4096 for buffer length, written as
     * plain digits.
     */
    @FlagInfo(type = FlagValueType.INT, value = "50000", feature = FlagFeature.SECURITY)
    public static final String MAX_TAINT_DATA_FLOWS = "oceanic.MaxTaintDataFlows";

    @FlagInfo(type = FlagValueType.INT, value = "4096", feature = FlagFeature.SECURITY)
    public static final String MAX_TAINT_BUFFER_LENGTH = "oceanic.MaxTaintBufferLength";

    /**
     * This is the only BOOLEAN flag in the class without a value attribute. Its default is
     * therefore whatever FlagInfo declares for value, not an explicit true or false written here.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, feature = FlagFeature.SECURITY)
    public static final String TAINT_HASHED_STRINGS = "oceanic.TaintHashedStrings";

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SECURITY)
    public static final String USE_TAINTED_STRING_BUILDER_EXPANSION = "oceanic.UseTaintedStringBuilderExpansion";

    /**
     * This key defaults to false, like USE_TAINTED_STRING_BUILDER_EXPANSION above it.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SECURITY)
    public static final String COMPILE_INACTIVE_HOOKS = "oceanic.CompileInactiveHooks";

    /**
     * 16777216 equals 16 × 1024 × 1024, or 2^24, written as plain digits for an INT flag.
     */
    @FlagInfo(type = FlagValueType.INT, value = "16777216", feature = FlagFeature.SECURITY)
    public static final String DESERIAL_MAX_READ = "oceanic.DeserialMaxRead";

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SECURITY)
    public static final String BUFFERLESS_LEXING = "oceanic.BufferlessLexing";

    /**
     * Both allow-lists below explicitly default to the empty string rather than omitting value.
     */
    @FlagInfo(type = FlagValueType.STRING, value = "", feature = FlagFeature.SECURITY)
    public static final String ALLOWED_SQLI_PAYLOADS = "oceanic.AllowSQLiPayloads";

    @FlagInfo(type = FlagValueType.STRING, value = "", feature = FlagFeature.SECURITY)
    public static final String ALLOWED_DESERIAL_PRIVILEGES = "oceanic.AllowDeserialPrivileges";

    /**
     * Both MAX_EVENTS_ keys default to 0. This class does not state what 0 means, so check where
     * the flag is read before relying on it.
     */
    @FlagInfo(type = FlagValueType.INT, value = "0", feature = FlagFeature.MC)
    public static final String MAX_EVENTS_PER_RULE = "oceanic.MaxEventsPerRule";

    @FlagInfo(type = FlagValueType.INT, value = "0", feature = FlagFeature.MC)
    public static final String MAX_EVENTS_DELAY = "oceanic.MaxEventsDelay";

    /**
     * Like every other key whose text begins with "Disable", this one defaults to false, so a user
     * must set it to true to move away from the default state.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SECURITY)
    public static final String DISABLE_XML_JSON_TAINTING = "oceanic.DisableXmlJsonTainting";

    /**
     * This is the last key in the class. It follows the same pattern: a BOOLEAN under SECURITY
     * with an explicit false default.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SECURITY)
    public static final String DISABLE_HIDDEN_EXCEPTIONS = "oceanic.DisableHiddenExceptions";
}
