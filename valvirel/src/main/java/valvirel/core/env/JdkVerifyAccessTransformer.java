package valvirel.core.env;

import java.lang.instrument.Instrumentation;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import valvirel.core.recompiler.JREInfo;

/**
 * Makes the trampolines accessible to method handles of the JRE (Java 9 and later).
 * <p>
 * The recompiler rewrites bootstrap method handles and handle arguments of invokedynamic
 * instructions so that they name trampoline methods. Such handles are checked by
 * sun.invoke.util.VerifyAccess, which requires the module of the class that resolves them to read
 * the module of the trampolines, the unnamed module of the bootstrap loader. Every module of the
 * boot layer is made to read it here, once the trampolines are on the bootstrap class path.
 * </p>
 */
public final class JdkVerifyAccessTransformer {

    private static boolean installed;

    private JdkVerifyAccessTransformer() {
    }

    public static synchronized void install(Instrumentation inst) {
        if (installed || !JREInfo.getHostInfo().isJava9Plus()) {
            return;
        }
        // Marked before the work, so a missing trampoline or a failed redefinition is not retried
        // by later calls.
        installed = true;

        final Class<?> trampoline = TrampolineLoader.getTrampoline(TrampolineLoader.BOOTSTRAP_TRAMPOLINE);
        // This is null until TrampolineLoader.bootup has appended the trampolines. Because install
        // is already marked, it then stays without effect.
        if (trampoline == null) {
            return;
        }
        final Module trampolineModule = trampoline.getModule();
        final Set<Module> reads = Collections.singleton(trampolineModule);
        for (Module module : ModuleLayer.boot().modules()) {
            // Modules that already read the trampoline module are skipped, and redefineModule
            // would throw for an unmodifiable one.
            if (!module.canRead(trampolineModule) && inst.isModifiableModule(module)) {
                inst.redefineModule(module, reads,
                        Collections.<String, Set<Module>>emptyMap(),
                        Collections.<String, Set<Module>>emptyMap(),
                        Collections.<Class<?>>emptySet(),
                        Collections.<Class<?>, List<Class<?>>>emptyMap());
            }
        }
        ModuleSupport.trace("JRE modules read " + trampolineModule);
    }
}
