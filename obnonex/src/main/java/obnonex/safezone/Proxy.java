package obnonex.safezone;

import java.lang.instrument.Instrumentation;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import obnonex.Container;
import obnonex.Messages;

/**
 * Stands in for the application main class and for the entry classes of the other java agents while the
 * {@link Container} is the system class loader: the application is started in the container, and the
 * other agents are handed to the container command instead of being run by the host.
 */
public final class Proxy {

    /**
     * Set by the first main call and never reset, so every later call in this JVM only logs a
     * warning.
     */
    private static final AtomicBoolean MAIN_ENTERED = new AtomicBoolean();

    private Proxy() {
    }

    /**
     * Starts the container with the application arguments; only the first call does so.
     */
    public static void main(String[] args) {
        if (!MAIN_ENTERED.compareAndSet(false, true)) {
            Logger.getInstance().warning(Messages.warnRentryToMain(Arrays.toString(args)));
            return;
        }
        Container.main(args);
    }

    /**
     * Host side entry of another java agent; the agent runs in the container.
     */
    public static void premain(String args, Instrumentation inst) {
    }

    /**
     * Empty, like premain: the host runs none of the other agent's code.
     */
    public static void agentmain(String args, Instrumentation inst) {
    }
}
