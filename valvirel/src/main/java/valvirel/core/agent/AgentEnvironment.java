/*
 * Boots the agent from an Instrumentation instance and is the base for the concrete environment
 * chosen by the oceanic.AgentEnvironment flag. start runs in a fixed order: flag and self-test
 * setup, JVM check, class-path stripping, module opens, ClassLoaderSupport, then the compiler and
 * recompiler installs. After that the chosen environment is installed, core packages are loaded,
 * rules go into the shared JavaApplicationFirewall, and the recompiler is started. Static fields
 * track startup, and when oceanic.LockAgentStartup is set, other threads calling
 * waitForAgentStartup wait on startupLock until the startup thread clears itself. Instances tell
 * whether loaders and names belong to the agent, supply bootstrap URLs and install the Access
 * implementations on init.
 */
package valvirel.core.agent;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.util.Map;

import valvirel.core.Messages;
import valvirel.core.access.Access;
import valvirel.core.access.BodyContentAccess;
import valvirel.core.access.ByteBufferAccess;
import valvirel.core.access.ByteWriterAccess;
import valvirel.core.access.CallableStatementAccess;
import valvirel.core.access.ClobAccess;
import valvirel.core.access.CollectionsAccess;
import valvirel.core.access.ConnectionAccess;
import valvirel.core.access.CookieAccess;
import valvirel.core.access.DNSNameServiceAccess;
import valvirel.core.access.DataSourceAccess;
import valvirel.core.access.DatabaseMetaDataAccess;
import valvirel.core.access.FilterAccess;
import valvirel.core.access.FormatterAccess;
import valvirel.core.access.HttpSessionAccess;
import valvirel.core.access.InetAddressAccess;
import valvirel.core.access.InputStreamAccess;
import valvirel.core.access.IteratorAccess;
import valvirel.core.access.JspCommonExtraWriterAccess;
import valvirel.core.access.JspContextAccess;
import valvirel.core.access.JspWriterAccess;
import valvirel.core.access.LocaleAccess;
import valvirel.core.access.MapAccess;
import valvirel.core.access.MapEntryAccess;
import valvirel.core.access.NClobAccess;
import valvirel.core.access.PreparedStatementAccess;
import valvirel.core.access.PrintWriterAccess;
import valvirel.core.access.ResultSetAccess;
import valvirel.core.access.SQLExceptionAccess;
import valvirel.core.access.SQLXMLAccess;
import valvirel.core.access.ServletAccess;
import valvirel.core.access.ServletRequestAccess;
import valvirel.core.access.ServletResponseAccess;
import valvirel.core.access.StatementAccess;
import valvirel.core.access.WriterAccess;
import valvirel.core.access.XMLParserAccess;
import valvirel.core.agent.patch.PatchAgentEnvironment;
import valvirel.core.agent.secure.NgWafAgentEnvironment;
import valvirel.core.agent.secure.SecureAgentEnvironment;
import valvirel.core.armr.ArmrSupport;
import valvirel.core.armr.patch.ARMRClassLoader;
import valvirel.core.armr.patch.JavacFileManager;
import valvirel.core.armr.patch.PatchRuleConsumer;
import valvirel.core.armr.patch.PatchTrampolineImpl;
import valvirel.core.cache.ThreadState;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.Flag;
import valvirel.core.env.ClassLoaderReference;
import valvirel.core.env.ClassLoaderSupport;
import valvirel.core.env.Environment;
import valvirel.core.env.JVMBugs;
import valvirel.core.env.JavacCompilerLoader;
import valvirel.core.env.JdkModuleClassTransformer;
import valvirel.core.env.JdkVerifyAccessTransformer;
import valvirel.core.env.ModuleSupport;
import valvirel.core.env.ModuleSupportImpl;
import valvirel.core.env.ProGuardNames;
import valvirel.core.env.ValvirelClassLoader;
import valvirel.core.env.TraceExceptions;
import valvirel.core.env.TraceExceptionsTransformer;
import valvirel.core.env.TrampolineLoader;
import valvirel.core.exception.UncatchableThrowablesTrampolineImpl;
import valvirel.core.jaf.Category;
import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.JavaApplicationFirewall;
import valvirel.core.jaf.RulesUpdaterService;
import valvirel.core.logging.FileSystemLogger;
import valvirel.core.recompiler.ActionTrampolineImpl;
import valvirel.core.recompiler.ClassConsumer;
import valvirel.core.recompiler.Consumer;
import valvirel.core.recompiler.FieldConsumer;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.Recompiler;
import valvirel.core.recompiler.TagTrampolineImpl;
import valvirel.core.utils.Java8Access;
import valvirel.core.utils.Java9Access;
import valvirel.core.utils.PathNormalizer;

/**
 * {@link Environment} for instrumentation through the Java agent Instrumentation API.
 */
@SuppressWarnings({"Singleton", "SynchronizationOnStaticField"})
public abstract class AgentEnvironment extends Environment
{
    // Used by TrampolineLoader.bootup and DependencyLoader.init, and by getAgentJarFile, which
    // looks for it under oceanic.OceanicHome.
    private static final String CORE_JAR_FILENAME = "core.jar";

    // Read once when the class initializes, so the lock methods and waitForAgentStartup all see
    // the same setting.
    private static final boolean LOCK_AGENT_STARTUP = Flag.getBoolean("oceanic.LockAgentStartup");

    // Holds the thread running start while startup is locked and is set back to null at the end;
    // waiters loop while it is non-null and not themselves.
    private static Thread startupThread;
    // Created once by lockAgentStartupIfEnabled and never cleared, so after startup
    // waitForAgentStartup still takes the lock but finds startupThread null and returns at once.
    private static Object startupLock;

    // Set only after every step of start has returned normally; isBooted reports it.
    private static boolean started;
    // Set at the start of the first call and never reset, so later calls return at once, even if
    // the first one threw.
    private static boolean starting;

    private static void checkJVM(Instrumentation inst)
    {
        final JREInfo info = JREInfo.getHostInfo();
        // Only hosts passing both version checks are accepted; any other host throws with its
        // java.specification.version.
        if(!info.isJava5Plus() || !info.isJava17Minus())
        {
            throw new UnsupportedOperationException(
                    Messages.unsupportedJavaVersion(System.getProperty("java.specification.version")));
        }
        else
        {
            // Fatal JVM bugs stop startup unless oceanic.IgnoreFatalJVMBugs is set, and in that
            // case the workarounds are still applied.
            if(JVMBugs.hasFatalBugs() && !Flag.getBoolean("oceanic.IgnoreFatalJVMBugs"))
            {
                throw new UnsupportedOperationException(Messages.JVM_DEFECT);
            }

            JVMBugs.applyWorkarounds(inst);
            return;
        }
    }

    /**
     * Blocks until the agent startup has completed, if startup locking is enabled
     * and the caller is not the startup thread itself.
     */
    public static void waitForAgentStartup()
    {
        if(LOCK_AGENT_STARTUP)
        {
            final Object lock;
            // The static field is read once into a local; before start has taken the lock it is
            // null and the method returns without waiting.
            if((lock = startupLock) != null)
            {
                final Thread currentThread = Thread.currentThread();
                synchronized(lock)
                {
                    Thread thread = startupThread;
                    // The startup thread passes straight through, because startupThread only
                    // clears when that thread finishes start, so waiting would never end.
                    while(thread != null && thread != currentThread)
                    {
                        try
                        {
                            // The 100 ms timed wait re-reads startupThread even if a notify is
                            // missed; interrupts are swallowed and the loop goes on.
                            lock.wait(100);
                        }
                        catch(InterruptedException e)
                        { /* */ }

                        thread = startupThread;
                    }
                }
            }
        }
    }

    // Called from start while the class monitor is already held, because both are static
    // synchronized on AgentEnvironment.class.
    private static synchronized void lockAgentStartupIfEnabled()
    {
        if(LOCK_AGENT_STARTUP)
        {
            // Locking twice, or locking after startup, fails the environment self-test.
            if(started || startupThread != null || startupLock != null)
                BuiltInSelfTest.ENVIRONMENT.fail("invalid state");
            
            startupThread = Thread.currentThread();
            startupLock = new Object();
        }
    }

    private static synchronized void unlockAgentStartupIfEnabled()
    {
        if(LOCK_AGENT_STARTUP)
        {
            // Precondition: started is already true and the lock set up by
            // lockAgentStartupIfEnabled is still in place.
            if(!started || startupThread == null || startupLock == null)
                BuiltInSelfTest.ENVIRONMENT.fail("invalid state");

            synchronized(startupLock)
            {
                // Clearing the thread while holding startupLock, then calling notifyAll, wakes
                // every waiter, and each one then sees null and leaves its loop.
                startupThread = null;
                startupLock.notifyAll();
            }
        }
    }

    /**
     * Starts the agent. This performs the followings:
     * <ul>
     *     <li>Checks that the running JVM is supported.</li>
     *     <li>Strips the agent libraries from the class paths.</li>
     *     <li>Loads the Javac compiler.</li>
     *     <li>Installs {@link AgentClassLoaderSupport}.</li>
     *     <li>Installs and starts the Valvirel {@link valvirel.core.recompiler.Recompiler}.</li>
     *     <li>Loads Valvirel and Java Application Firewall classes.</li>
     *     <li>Loads the rules and instantiates the Java Application Firewall.</li>
     *     <li>Checks if all the Access classes are properly installed.</li>
     * </ul>
     * The JVM is halted if the flag {@code oceanic.AgentEnvironment} has an invalid value.
     */
    public synchronized static void start(Instrumentation inst) throws Exception
    {
        // A call from another thread blocks on the class monitor until the first call ends, then
        // returns here; the flag is set before any step, so a failed start is not retried.
        if(starting)
        {
            return;
        }
        starting = true;

        lockAgentStartupIfEnabled();

        Flag.checkFlags();
        BuiltInSelfTest.configure();
        // An unsupported JVM throws here, before the class-path stripping and the transformer and
        // loader installs below.
        checkJVM(inst);
        ClassPathSanitizer.stripObnonexFromClassPaths();
        JdkModuleClassTransformer.transformOnce(inst);

        TrampolineLoader.bootup(CORE_JAR_FILENAME);
        ModuleSupport.install(new ModuleSupportImpl());
        // Opens are requested only on Java 9 and later hosts, where JRE packages sit in modules.
        if(JREInfo.getHostInfo().isJava9Plus())
        {
            
            ModuleSupport.addOpensForJRE(
                    "java.lang", 
                    "java.lang.instrument",
                    "jdk.internal.misc",
                    "sun.invoke.util",
                    "sun.reflect.misc",
                    "sun.net.dns");
        }
        JdkVerifyAccessTransformer.install(inst);
        
        
        
        
        
        // AgentClassLoaderSupport is installed after the module setup and before the recompiler
        // and environment are created.
        ClassLoaderSupport.install(new AgentClassLoaderSupport());

        if(TraceExceptions.ENABLED)
        {
            TraceExceptionsTransformer.initialize(inst);
        }

        JavacCompilerLoader.loadJavaCompiler(inst);
        // This same instance is installed globally here and started near the end with the chosen
        // environment.
        final AgentRecompiler recompiler = new AgentRecompiler(inst);
        Recompiler.install(recompiler);

        final AgentEnvironment agentEnvironment;
        final String agentEnvFlag = Flag.getValue("oceanic.AgentEnvironment");
        // Matching ignores case, so "Secure" picks SecureAgentEnvironment; any other value,
        // including an unset flag, is logged and halts the JVM with status 1, without running
        // shutdown hooks.
        if("secure".equalsIgnoreCase(agentEnvFlag))
        {
            agentEnvironment = new SecureAgentEnvironment(inst);
        }
        else if("patch".equalsIgnoreCase(agentEnvFlag))
        {
            agentEnvironment = new PatchAgentEnvironment(inst);
        }
        else if("ngwaf".equalsIgnoreCase(agentEnvFlag))
        {
            agentEnvironment = new NgWafAgentEnvironment(inst);
        }
        else
        {
            ConsoleLogger.severe(Messages.invalidEnvironmentFlag(agentEnvFlag));
            Runtime.getRuntime().halt(1);
            return;
        }

        // Installed before DependencyLoader loads the three packages and before the firewall is
        // built around it.
        Environment.install(agentEnvironment);
        DependencyLoader.init(CORE_JAR_FILENAME);
        DependencyLoader.loadRecursive(ProGuardNames.DRLVM_UNSAFE_PACKAGE);
        DependencyLoader.loadRecursive(ProGuardNames.RENLERA_PACKAGE);
        DependencyLoader.loadRecursive(ProGuardNames.VALVIREL_CORE_PACKAGE);

        FileSystemLogger.initialiseLogConfig();
        ArmrSupport.init();
        // Kept in a static field, so getJaf returns the same firewall on every instance.
        jaf = new JavaApplicationFirewall(agentEnvironment);
        try
        {
            // An invalid rule halts the JVM with status -1, logging the whole exception with
            // oceanic.ShowStart or else only its message; other exceptions propagate out of start.
            jaf.initRules();
        }
        catch(InvalidRuleException e)
        {
            if(Flag.getBoolean("oceanic.ShowStart"))
                ConsoleLogger.severe(e);
            else
                ConsoleLogger.severe(e.getMessage());
            Runtime.getRuntime().halt(-1);
        }

        // Any Throwable from starting the updater only logs a warning, and startup goes on without
        // automatic reloading.
        if(Flag.getBoolean("oceanic.rules.autoreload"))
        {
            try
            {
                new RulesUpdaterService(jaf).start();
            }
            catch(Throwable e)
            {
                ConsoleLogger.warning("Property \"oceanic.rules.autoreload=true\" is not supported in this configuration.");
            }
        }

        // The recompiler is started only after the rules have loaded.
        recompiler.start(agentEnvironment);

        // Checks the Access implementations that init installs through installAccessImpls.
        Access.checkAllInstalled();

        // Reached only if every step above returned normally; isBooted reports it from here on.
        started = true;
        unlockAgentStartupIfEnabled();
    }

    private final Instrumentation instrumentationAPI;
    private final ClassLoader agentLoader;
    // Filled by initBootstrapPath on the first getBootstrapURLs call.
    private URL[] bootstrapPath;

    // Name prefixes that isObnonexClass matches when a dot or slash follows them.
    private static final String[] OBNONEX_PACKAGES = {"obnonex", "valvirel", "renlera"};

    @Override
    public boolean isObnonexClass(ClassLoader loader, String name)
    {
        // Any name loaded by an agent loader counts, whatever its package.
        if(isObnonexLoader(loader))
        {
            return true;
        }

        // A null name with a non-agent loader gives false.
        if(name != null)
        {
            for(final String pkg : OBNONEX_PACKAGES)
            {
                // Requires a separator right after the prefix, e.g. "valvirel.X" or "valvirel/x"
                // match but "valvirelX" or a bare "valvirel" do not.
                if(name.startsWith(pkg) && name.length() > pkg.length())
                {
                    final char ch = name.charAt(pkg.length());
                    if(ch == '.' || ch == '/') // class name or resource name
                        return true;
                }
            }
        }

        return false;
    }

    
    private static JavaApplicationFirewall jaf;

    /**
     * Creates a new {@code AgentEnvironment} instance with a given Instrumentation API instance.
     * @param instrumentationAPI        the Instrumentation API instance.
     */
    protected AgentEnvironment(Instrumentation instrumentationAPI)
    {
        this.instrumentationAPI = instrumentationAPI;
        // The loader of the concrete subclass, which isObnonexLoader treats as the agent's own
        // loader.
        this.agentLoader = getClass().getClassLoader();
    }

    /**
     * Initializes the environment.
     * @throws Exception if the environment cannot be initialized.
     */
    @Override
    protected void init() throws Exception
    {
        // The superclass init runs first, then every Access implementation is installed.
        super.init();
        installAccessImpls();
    }

    private void installAccessImpls()
    {
        
        // Each Access type gets one new instance of itself; start later calls
        // Access.checkAllInstalled.
        InetAddressAccess.install(new InetAddressAccess());
        DatabaseMetaDataAccess.install(new DatabaseMetaDataAccess());
        ResultSetAccess.install(new ResultSetAccess());
        SQLExceptionAccess.install(new SQLExceptionAccess());
        DNSNameServiceAccess.install(new DNSNameServiceAccess());
        DataSourceAccess.install(new DataSourceAccess());

        ConnectionAccess.install(new ConnectionAccess());
        NClobAccess.install(new NClobAccess());
        PreparedStatementAccess.install(new PreparedStatementAccess());
        CallableStatementAccess.install(new CallableStatementAccess());
        StatementAccess.install(new StatementAccess());
        ClobAccess.install(new ClobAccess());
        SQLXMLAccess.install(new SQLXMLAccess());

        MapAccess.install(new MapAccess());
        CollectionsAccess.install(new CollectionsAccess());
        IteratorAccess.install(new IteratorAccess());
        MapEntryAccess.install(new MapEntryAccess());
        ByteBufferAccess.install(new ByteBufferAccess());
        ByteWriterAccess.install(new ByteWriterAccess());
        FormatterAccess.install(new FormatterAccess());

        JspCommonExtraWriterAccess.install(new JspCommonExtraWriterAccess());
        JspWriterAccess.install(new JspWriterAccess());
        LocaleAccess.install(new LocaleAccess());
        PrintWriterAccess.install(new PrintWriterAccess());
        WriterAccess.install(new WriterAccess());
        BodyContentAccess.install(new BodyContentAccess());

        
        CookieAccess.install(new CookieAccess());
        FilterAccess.install(new FilterAccess());
        HttpSessionAccess.install(new HttpSessionAccess());
        JspContextAccess.install(new JspContextAccess());
        ServletAccess.install(new ServletAccess());
        ServletRequestAccess.install(new ServletRequestAccess());
        ServletResponseAccess.install(new ServletResponseAccess());
        InputStreamAccess.install(new InputStreamAccess());
        XMLParserAccess.install(new XMLParserAccess());
    }

    /**
     * Returns an array with all class consumers.
     * @return          an array with all class consumers.
     */
    protected abstract ClassConsumer[] getClassConsumers();

    /**
     * Returns an array with all field consumers.
     * @return          an array with all field consumers.
     */
    protected abstract FieldConsumer[] getFieldConsumers();

    /**
     * Returns an array with all method consumers.
     * @return          an array with all method consumers.
     */
    protected abstract MethodConsumer[] getMethodConsumers();

    /**
     * {@inheritDoc}
     */
    @Override
    public ARMRClassLoader newARMRClassLoader(ClassLoaderReference parent, Map<String, JavacFileManager.GeneratedClassBuffer> classes)
    {
        return new ARMRClassLoader(parent, classes);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class loadObnonexClass(String className) throws ClassNotFoundException
    {
        // Loads through AgentEnvironment's own loader and does not initialize the class
        // (initialize = false).
        return Class.forName(className, false, AgentEnvironment.class.getClassLoader());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isObnonexClass(Class clazz)
    {
        // A null class gives false; otherwise both its loader and its name are checked.
        return clazz != null && isObnonexClass(clazz.getClassLoader(), clazz.getName());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL[] getBootstrapURLs()
    {
        // Computed on the first call and reused afterwards; the cached array itself is returned,
        // not a copy.
        if(bootstrapPath == null)
        {
            initBootstrapPath();
        }
        return bootstrapPath;
    }

    private synchronized void initBootstrapPath()
    {
        // The source is chosen by the host JRE version that getApplicationJRE reports.
        if(getApplicationJRE().isJava9Plus())
        {
            bootstrapPath = Java9Access.getBootstrapURLs();
        }
        else
        {
            bootstrapPath = Java8Access.getBootstrapURLs();
        }
    }

    /**
     * Returns true if this agent has successfully completed its startup.
     * @return  true if this agent is fully operational.
     */
    @Override
    public boolean isBooted()
    {
        // Reads the static flag that start sets last, so it is the same for every instance.
        return started;
    }

    /**
     * Returns the {@link JavaApplicationFirewall} associated with this agent.
     * @return  the {@link JavaApplicationFirewall} associated with this agent.
     */
    @Override
    public JavaApplicationFirewall getJaf()
    {
        return jaf;
    }

    /**
     * Always returns true.
     * @see Environment#shouldCompileHooks
     */
    @Override
    public boolean shouldCompileHooks(Category... categories)
    {
        return true;
    }

    /**
     * Returns the path of the agent jar file.
     * @return  the path of the agent jar file.
     */
    @Override
    public File getAgentJarFile()
    {
        // The directory comes from the oceanic.OceanicHome flag, normalized before the core jar
        // name is appended.
        final String jarPath = PathNormalizer.normalize(Flag.getValue("oceanic.OceanicHome"));
        return new File(jarPath, CORE_JAR_FILENAME);
    }

    /**
     * @return null
     */
    @Override
    public File getGuestJarFile()
    {
        return null;
    }

    /**
     * Returns the Instrumentation API instance.
     * @return  the Instrumentation API instance.
     */
    @Override
    public Instrumentation getInstrumentation()
    {
        return instrumentationAPI;
    }

    /**
     * Always returns false.
     * @see Environment#isVirtualized
     */
    @Override
    public boolean isVirtualized()
    {
        return false;
    }

    /**
     * Always returns false.
     * @see Environment#isValvirelThread
     */
    @Override
    public boolean isValvirelThread(Thread imposter)
    {
        return false;
    }

    /**
     * Not implemented in this Environment.
     * @see Environment#getThreadState
     */
    @Override
    public ThreadState getThreadState(Thread thread)
    {
        // The throwable returned by the self-test call is thrown, so this method never returns
        // normally.
        throw BuiltInSelfTest.ENVIRONMENT.failIfEnabledWithThrow("ThreadState is not supported");
    }

    /**
     * Not implemented in this Environment.
     * @see Environment#setThreadState
     */
    @Override
    public void setThreadState(Thread thread, ThreadState state)
    {
        // Like getThreadState, this method never returns normally.
        throw BuiltInSelfTest.ENVIRONMENT.failIfEnabledWithThrow("ThreadState is not supported");
    }

    /**
     * Get the JREInfo of the host JVM.
     */
    @Override
    public JREInfo getApplicationJRE()
    {
        return JREInfo.getHostInfo();
    }

    protected MethodConsumer getLoadClassConsumer()
    {
        // Each of these helpers loads a consumer class through Consumer.load and casts the result
        // to MethodConsumer.
        return (MethodConsumer)Consumer.load(LoadClassConsumer.class);
    }

    protected MethodConsumer getLatestUserDefinedLoaderConsumer()
    {
        return (MethodConsumer)Consumer.load(LatestUserDefinedLoaderConsumer.class);
    }

    protected MethodConsumer getPatchRuleConsumer()
    {
        return (MethodConsumer)Consumer.load(PatchRuleConsumer.class);
    }

    protected void addTrampolines()
    {
        // Registers eight recompiler hook implementations with TrampolineLoader, in the order
        // listed.
        TrampolineLoader.addRecompilerHooks(new LoadClassTrampolineImpl());
        TrampolineLoader.addRecompilerHooks(new LatestUserDefinedLoaderTrampolineImpl());
        TrampolineLoader.addRecompilerHooks(new GetURLsTrampolineImpl());
        TrampolineLoader.addRecompilerHooks(new PatchTrampolineImpl());
        TrampolineLoader.addRecompilerHooks(new ActionTrampolineImpl());
        TrampolineLoader.addRecompilerHooks(new TagTrampolineImpl());
        TrampolineLoader.addRecompilerHooks(new UncatchableThrowablesTrampolineImpl());
        TrampolineLoader.addRecompilerHooks(new valvirel.core.java.lang.JavaLangTrampolineImpl());
    }

    @Override
    public boolean isObnonexLoader(ClassLoader loader)
    {
        // Covers the loader of the concrete environment class and every ValvirelClassLoader.
        return loader == agentLoader || loader instanceof ValvirelClassLoader;
    }
}
