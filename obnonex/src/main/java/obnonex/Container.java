/*
 * JVM agent entry class built on Loader. premain hands startup to Loader, agentmain refuses
 * attachment to a running JVM, and main prints help, prints a pointer message when no instance
 * exists, or passes the arguments to the single instance's startJVCMain. The static LOADER holds
 * that one instance.
 */
package obnonex;

import java.lang.instrument.Instrumentation;

import obnonex.safezone.Configuration;
import obnonex.safezone.Help;
import obnonex.safezone.Loader;

/**
 * Main Container class.
 *
 */
public final class Container extends Loader {

    private volatile static Container LOADER = null;

    // Only a single instance may ever be created
    @SuppressWarnings("ConstantConditions")
    public Container(ClassLoader bootClassLoader) throws Exception {
        super(bootClassLoader);
        // A second construction throws, so LOADER keeps pointing at the first instance.
        if (LOADER != null) {
            throw new UnsupportedOperationException(Messages.AGENT_INTIALIZED_EXCEPTION);
        }
        LOADER = this;

    }

    public static void install() {
        // Boots through Loader only while no instance has been created.
        if (LOADER == null) {
            Loader.bootVM();
        }
    }

    // Agent entry point at JVM startup
    public static void premain(String args, Instrumentation inst) {
        Loader.premain(args, inst);
    }

    // Attaching to a running JVM is not supported
    public static void agentmain(String args, Instrumentation inst) throws Exception {
        throw new UnsupportedOperationException(Messages.UNSUPPORTED_STARTUP_ORDER_EXCEPTION);
    }

    public static void main(String[] args) {
        if (Help.showHelp(args)) {
            return;
        }
        // With no instance, main only writes the web-info line to the configured error stream.
        if (LOADER == null) {
            Configuration.getSystemErr().println(Messages.WEB_INFO_PREFIX + ".");
            Configuration.getSystemErr().flush();
            return;
        }
        LOADER.startJVCMain(args);
    }

}
