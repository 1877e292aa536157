package valvirel.core.env;

import java.lang.instrument.Instrumentation;

/**
 * Prepares the classes of the JRE's named modules (Java 9 and later) for transformation, once, at
 * the start of the agent.
 * <p>
 * When a class of a named module is transformed, the JVM itself makes the module read the unnamed
 * modules of the bootstrap and application loaders, so injected calls to the trampolines resolve.
 * What the following start steps need from here is the Instrumentation: the trampolines are put on
 * the bootstrap class path ({@link TrampolineLoader#bootup}) and the packages of the JRE are opened
 * ({@link ModuleSupportImpl}) before the environment, which holds it, exists.
 * </p>
 */
public final class JdkModuleClassTransformer {

    /**
     * Set once by transformOnce and never cleared.
     */
    private static Instrumentation instrumentation;

    private JdkModuleClassTransformer() {
    }

    /**
     * Runs once; later calls do nothing.
     */
    public static synchronized void transformOnce(Instrumentation inst) {
        // Only the first Instrumentation is kept. A second start cannot replace the one that
        // TrampolineLoader and ModuleSupportImpl read.
        if (instrumentation == null) {
            instrumentation = inst;
        }
    }

    /**
     * @return the Instrumentation given to {@link #transformOnce}, or null before it
     */
    static Instrumentation getInstrumentation() {
        return instrumentation;
    }
}
