package valvirel.core.env;

import drlvm.unsafe.Inaccessible;

import renlera.api.core.ArmrRule;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.util.EnumSet;
import java.util.Map;

import valvirel.core.armr.patch.ARMRClassLoader;
import valvirel.core.armr.patch.JavacFileManager;
import valvirel.core.cache.ThreadState;
import valvirel.core.jaf.Category;
import valvirel.core.jaf.JavaApplicationFirewall;
import valvirel.core.jaf.RuleFactory;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.tainting.TaintSource;

/**
 * The environment the runtime runs in: one instance, installed at start, that the rest of the
 * runtime asks about the host (agent and application classes and loaders, the JRE, the firewall,
 * the instrumentation) and that decides which rules and trampolines the product supports.
 */
@Inaccessible
public abstract class Environment {

    /**
     * The working directory of the application, read once at class load.
     */
    public static final String USER_DIR = System.getProperty("user.dir");
    /**
     * Built at class initialization. If user.dir is unset, new File(null) throws
     * NullPointerException and this class fails to initialize.
     */
    public static final File USER_DIR_FILE = new File(USER_DIR);

    /**
     * Null until install, which is the only writer; getEnvironment returns null before then.
     */
    private static Environment environment;

    /**
     * Installs the environment and initializes it. Only one environment may be installed.
     *
     * @throws Exception if the environment cannot be initialized
     */
    public static void install(Environment env) throws Exception {
        // A null env is rejected with the same message as a second install.
        if (env == null || environment != null) {
            throw new IllegalStateException("Environment already installed");
        }
        // Installed before init, which already asks for the environment (hooks, access classes).
        environment = env;
        // If init throws, environment stays set to this instance, so install cannot be retried
        // with another one.
        env.init();
    }

    public static Environment getEnvironment() {
        return environment;
    }

    public static boolean isInstalled() {
        return environment != null;
    }

    /**
     * @return the environment variables of the process
     */
    public static Map<String, String> getSystemEnvironmentMap() {
        // System.getenv returns an unmodifiable map.
        return System.getenv();
    }

    /**
     * Only subclasses create environments, and an instance takes effect only through install.
     */
    protected Environment() {
    }

    /**
     * Initializes the environment: installs its rule factory and registers its trampolines.
     *
     * @throws Exception if the environment cannot be initialized
     */
    protected void init() throws Exception {
        // Runs after install has published this instance, so createRuleFactory and addTrampolines
        // can already reach it through getEnvironment.
        RuleFactory.install(createRuleFactory());
        addTrampolines();
    }

    /**
     * @return the factory of the legacy rules this environment supports
     */
    protected abstract RuleFactory createRuleFactory();

    /**
     * Registers the trampolines of this environment with the recompiler.
     */
    protected void addTrampolines() {
    }

    /**
     * @return true if the class (dotted or internal name) belongs to the runtime and must not be
     *         instrumented
     */
    public abstract boolean isObnonexClass(ClassLoader loader, String name);

    public abstract boolean isObnonexClass(Class clazz);

    public abstract boolean isObnonexLoader(ClassLoader loader);

    /**
     * Creates the loader of the classes compiled for patch rules.
     */
    public abstract ARMRClassLoader newARMRClassLoader(ClassLoaderReference parent,
            Map<String, JavacFileManager.GeneratedClassBuffer> classes);

    /**
     * Loads a class of the runtime, without initializing it.
     */
    public abstract Class loadObnonexClass(String className) throws ClassNotFoundException;

    /**
     * @return the locations of the classes of the bootstrap class path
     */
    public abstract URL[] getBootstrapURLs();

    /**
     * @return true once the start of the runtime has completed
     */
    public abstract boolean isBooted();

    public abstract JavaApplicationFirewall getJaf();

    /**
     * @return true if the hooks of the given categories must be compiled
     */
    public abstract boolean shouldCompileHooks(Category... categories);

    /**
     * @return the jar the runtime classes come from
     */
    public abstract File getAgentJarFile();

    /**
     * @return the jar of the guest, or null if there is none
     */
    public abstract File getGuestJarFile();

    public abstract Instrumentation getInstrumentation();

    /**
     * @return true if the application runs virtualized by the runtime
     */
    public abstract boolean isVirtualized();

    /**
     * @return true if the thread is run by the runtime itself
     */
    public abstract boolean isValvirelThread(Thread thread);

    public abstract ThreadState getThreadState(Thread thread);

    public abstract void setThreadState(Thread thread, ThreadState state);

    /**
     * @return the JRE the application runs on
     */
    public abstract JREInfo getApplicationJRE();

    /**
     * @return true if this environment applies the ARMR rule
     */
    public abstract boolean supportsArmrRule(ArmrRule rule);

    public abstract void setTaintingEnabled(EnumSet<TaintSource> sources);

    public abstract void setTaintingDisabled(EnumSet<TaintSource> sources);

    /**
     * @return the name of the product, as shown in events and logs
     */
    public abstract String getAgentLabel();

    /**
     * @return the working directory of the application
     */
    public File getUserDir() {
        // This is the value read at class load and is not re-read if user.dir changes later.
        // Subclasses may override it.
        return USER_DIR_FILE;
    }
}
