package valvirel.core.config;

/**
 * Each constant is a system property name. Its FlagInfo annotation makes it a recognised flag, and
 * Flag.checkFlags reports any "oceanic." property that lacks one.
 */
public final class DebugOptions {
    /**
     * Gates the host unit-test run-and-exit mode. It is read once, in
     * setHostUnitTestsRunAndExitMode.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SELF_TEST)
    public static final String ADVANCED_DEBUG_OPTIONS_FLAG  = "oceanic.UnlockAdvancedDebugOptions";

    /**
     * With no value in the annotation the default is Flag.NULL_VALUE, so Flag.getValue returns
     * null unless the property is set.
     */
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.SELF_TEST)
    public static final String BUILT_IN_SELF_TEST           = "oceanic.BuiltInSelfTest";

    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.SELF_TEST)
    public static final String TRACE_EXCEPTIONS             = "oceanic.TraceExceptions";

    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.SELF_TEST)
    public static final String BUILT_IN_PROFILER            = "oceanic.BuiltInProfiler";

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SELF_TEST)
    public static final String RUN_SELF_TESTS               = "oceanic.RunSelfTests";

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SELF_TEST)
    public static final String VERIFY_CALLER_CLASS          = "oceanic.VerifyCallerClass";

    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.SELF_TEST)
    public static final String TRACE_MEMORY_TAINTING        = "oceanic.TraceMemoryTainting";

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SELF_TEST)
    public static final String TRACE_JNI                    = "oceanic.TraceJNI";

    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.SELF_TEST)
    public static final String TRACE_STDIO                  = "oceanic.TraceSTDIO";

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SELF_TEST)
    public static final String TRACE_REFLECTION             = "oceanic.TraceReflection";

    /** Converts ARMR Errors to fatal errors */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SELF_TEST)
    public static final String SHOW_ARMR_ERRORS             = "oceanic.ShowARMRErrors";

    /** Set this to see ARMR compilation debugging info */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SELF_TEST)
    public static final String SHOW_ARMR_COMPILATION        = "oceanic.ShowARMRCompilation";

    /** Display additional details of ARMR at code exec time */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SELF_TEST)
    public static final String SHOW_ARMR_CODE_EXEC          = "oceanic.ShowARMRCodeExec";

    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.SELF_TEST)
    public static final String MOCK_BCL_PATH                = "oceanic.MockBCLPath";


    /**
     * The default is an empty string, so Flag.getValue returns "" when the property is unset, and
     * Flag.getBoolean reads that as false.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "", feature = FlagFeature.SELF_TEST)
    public static final String ELIDE_TRAVERSAL              = "oceanic.ElideTraversal";

    // Module Security
    @FlagInfo(type = FlagValueType.STRING, value = "", feature = FlagFeature.SECURITY)
    public static final String DISABLE_MODULES              = "oceanic.DisableModules";

    /**
     * The constant name differs from the property string. Lookups use the string
     * "oceanic.DisableHttpOutputVerifiers".
     */
    @FlagInfo(type = FlagValueType.STRING, value = "", feature = FlagFeature.SECURITY)
    public static final String DISABLE_OUTPUT_VERIFIERS     = "oceanic.DisableHttpOutputVerifiers";

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SECURITY)
    public static final String DISABLE_BYTE_LEXING          = "oceanic.DisableByteLexing";

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SECURITY)
    public static final String DISABLE_NON_ASCII_LEXING     = "oceanic.DisableNonAsciiLexing";


    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.SECURITY)
    public static final String LOGFILE_NON_ASCII_LEXING      = "oceanic.LogFileNonAsciiLexing";

    /**
     * It is comma separated list of fully qualified class names for that recompilation is skipped.
     */
    @FlagInfo(type = FlagValueType.STRING, value = "null", feature = FlagFeature.JVM)
    public static final String SKIP_CLASS_RECOMPILATION     = "oceanic.SkipClassRecompilation";

    // Debug log options
    @FlagInfo(type = FlagValueType.STRING, value = "null", feature = FlagFeature.SELF_TEST)
    public static final String DEBUG_LOG = "oceanic.debug.log";

    /**
     * Declared INT, but Flag.getInteger applies this default only when the system property is
     * absent. A malformed value yields null, not 1.
     */
    @FlagInfo(type = FlagValueType.INT, value = "1", feature = FlagFeature.SELF_TEST)
    public static final String DEBUG_LOG_NUMBER_CALLERS = "oceanic.debug.log.callers";

    @FlagInfo(type = FlagValueType.STRING, value = "DEBUG", feature = FlagFeature.SELF_TEST)
    public static final String DEBUG_LOG_LEVEL = "oceanic.debug.log_level";

    /**
     * The default "" is a non-null string. Passing it to LogCategory.parseFromCsv gives an empty
     * set, whereas null gives every category.
     */
    @FlagInfo(type = FlagValueType.STRING, value = "", feature = FlagFeature.SELF_TEST)
    public static final String DEBUG_LOG_CATEGORY = "oceanic.debug.log_category";

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SELF_TEST)
    public static final String DEBUG_LOG_ENABLE_ASSERTS = "oceanic.debug.enable_asserts";


    //
    // Flags used to run unit tests from the host
    //

    /**
     * Once set, causes the host to run any unit tests on the classpath and to terminate.
     * The mode is only active if {@link #ADVANCED_DEBUG_OPTIONS_FLAG} is also set to true.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SELF_TEST)
    public static final String HOST_UNIT_TESTS_RUN_AND_EXIT  = "oceanic.debug.unittest";
    /**
     * Changes the classpath from where the unit tests classes will be searched on.
     */
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.SELF_TEST)
    public static final String HOST_UNIT_TESTS_CLASSPATH = "oceanic.debug.unittest.classpath";
    /**
     * The directory where to write the JUnit XML report files.
     */
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.SELF_TEST)
    public static final String HOST_UNIT_TESTS_REPORT_DIRECTORY = "oceanic.debug.unittest.reportdir";
    /**
     * Dumps the unit tests output and errors onto the stdout and stderr respectively.
     */
    @FlagInfo(type = FlagValueType.STRING, value = "false", feature = FlagFeature.SELF_TEST)
    public static final String HOST_UNIT_TESTS_VERBOSE      = "oceanic.debug.unittest.verbose";
    /**
     * Runs the specified unit test classes only.
     */
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.SELF_TEST)
    public static final String HOST_UNIT_TESTS_TESTCASES_TO_RUN = "oceanic.debug.unittest.testcase";
    //
    // End of flags that are used to run unit tests from the host
    //


    @FlagInfo(type = FlagValueType.BOOLEAN, value = "true", feature = FlagFeature.LAUNCHER)
    public static final String FORK_JAVA_WITH_PLUGIN = "oceanic.ForkJavaWithPlugin";

    /**
     * Indicates the path to the agent used by the launcher.
     */
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.LAUNCHER)
    public static final String OBNONEX_AGENT_PATH = "oceanic.ObnonexAgentPath";

    /** Path to the pack used by the launcher to bootstrap */
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.LAUNCHER)
    public static final String LAUNCHER_PACK_PATH = "oceanic.LauncherPackPath";

    /**
     * Debug option of the management console.
     */
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.MC)
    public static final String DEBUG_MC = "oceanic.debug.mc";

    /** File for the management console transport debug output */
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.MC)
    public static final String AGENT_DEBUG_FILE = "oceanic.debug.transport.file";

    /** Set to true in order to be enabled the debugging in sun.misc.Unsafe class */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SELF_TEST)
    public static final String UNSAFE_DEBUG = "sun.misc.Unsafe.debug";

    /**
     * Both fields are written only by setHostUnitTestsRunAndExitMode and are not volatile, so
     * other threads are not guaranteed to see the update.
     */
    private static boolean isHostUnitTestsRunAndExit = false;
    private static boolean areAdvancedDebugOptionsEnabled = false;

    /**
     * Records the request and reads the unlock flag once; later changes to that system property do
     * not alter the result of isHostUnitTestsRunAndExitMode.
     */
    public static void setHostUnitTestsRunAndExitMode() {
        DebugOptions.isHostUnitTestsRunAndExit = true;
        // cache this for use through the lifetime of the JVM
        DebugOptions.areAdvancedDebugOptionsEnabled = Flag.getBoolean(DebugOptions.ADVANCED_DEBUG_OPTIONS_FLAG);
    }

    /**
     * True only when setHostUnitTestsRunAndExitMode was called and the unlock flag read at that
     * moment was true; before that call it is always false.
     */
    public static boolean isHostUnitTestsRunAndExitMode() {
        return isHostUnitTestsRunAndExit && areAdvancedDebugOptionsEnabled;
    }
}
