package valvirel.core.env;

import valvirel.core.Messages;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;

/**
 * Static facade over the installed module support: on Java 9 and later it opens the packages of
 * the JRE's named modules that the runtime reaches by reflection. Before install every call does
 * nothing.
 */
public abstract class ModuleSupport {

    private static final LogCategory LOG_CATEGORY = LogCategory.ENVIRONMENT;

    static final boolean TRACE = Flag.getBoolean("oceanic.TraceModuleSupport");

    private static ModuleSupport support;

    /**
     * Only one support may be installed; a second install throws.
     */
    public static void install(ModuleSupport support) {
        // A second install throws even when it is given the same support.
        if (ModuleSupport.support != null) throw new IllegalStateException();
        ModuleSupport.support = support;
    }

    /**
     * Opens each named package of the JRE to the runtime.
     */
    public static void addOpensForJRE(String... packageNames) {
        // Read once into a local, so the whole loop uses a single support.
        final ModuleSupport support = ModuleSupport.support;
        if (support == null) {
            return;
        }
        for (String packageName : packageNames) {
            try {
                support.addOpensForJREImpl(packageName);
            } catch (Throwable t) {
                // A failure on one package is reported, and the remaining packages are still
                // opened.
                failure(packageName, t);
            }
        }
    }

    /**
     * Opens the package of the class to the runtime, if the class is in a named module.
     */
    public static void addOpensForClass(Class<?> clazz) {
        final ModuleSupport support = ModuleSupport.support;
        // A null class is ignored, just like any call made before install.
        if (support == null || clazz == null) {
            return;
        }
        try {
            support.addOpensForClassImpl(clazz);
        } catch (Throwable t) {
            failure(clazz.getName(), t);
        }
    }

    private static void failure(String what, Throwable t) {
        // Every failure is logged with its cause and warned on the console. The environment self
        // test also receives the throwable.
        VMLog.warn(LOG_CATEGORY, "cannot open '" + what + "'", t);
        ConsoleLogger.warning(Messages.MODULE_SUPPORT_FAILURE);
        BuiltInSelfTest.ENVIRONMENT.failIfEnabled(t);
    }

    static void trace(String message) {
        if (TRACE) {
            ConsoleLogger.info("ModuleSupport: " + message);
        }
    }

    protected abstract void addOpensForJREImpl(String packageName);

    protected abstract void addOpensForClassImpl(Class<?> clazz);
}
