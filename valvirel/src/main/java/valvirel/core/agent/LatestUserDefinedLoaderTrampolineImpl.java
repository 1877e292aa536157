package valvirel.core.agent;

import valvirel.core.config.BuildInfo;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.env.ValvirelClassLoader;
import valvirel.core.recompiler.Recompiler;
import valvirel.core.trampolines.LatestUserDefinedLoaderTrampoline;

/**
 * Implementation of LatestUserDefinedLoaderTrampoline. The given class
 * loader is returned as is unless it is owned by us, in which case the
 * stack is walked to find the latest user defined class loader.
 */
public final class LatestUserDefinedLoaderTrampolineImpl extends LatestUserDefinedLoaderTrampoline {
    /** Default value for when there are no user classes on the stack. */
    private static final String DEFAULT_LOADER_TYPE =
            Flag.getValue("oceanic.LatestUserDefinedLoaderDefault");

    private static final boolean DEBUG_BUILD = BuildInfo.isDebugBuild();

    /**
     * Created lazily on first use and never reset; unsynchronized, so two racing threads may each
     * build one, which only costs an extra instance.
     */
    private static ClassContext classContext;

    @Override
    protected ClassLoader latestUserDefinedLoaderImpl(ClassLoader cl) {
        // Any failure falls back to returning the given loader unchanged, so callers always get a
        // usable answer.
        try {
            ClassLoader result = cl;

            // Replace if the loader is owned by us
            if (isObnonexClassLoader(cl)) {
                if (classContext == null) {
                    classContext = new ClassContext();
                }

                // Only our own loaders are replaced; a null or foreign loader passes through
                // untouched.
                result = classContext.latestUserDefinedLoader();
            }

            // Logging happens only when the loader actually changed, keeping debug output to real
            // replacements.
            if (DEBUG_BUILD && cl != result) {
                VMLog.debugWithTrace(LogCategory.CLASS_LOADER_SUPPORT,
                        "latestUserDefinedLoader replaced, before=" + cl +
                                ", after=" + result);
            }

            return result;
        } catch (Throwable t) {
            BuiltInSelfTest.ENVIRONMENT.failIfEnabled(t);
            return cl;
        }
    }

    /**
     * Determines whether this class loader is ours, using some heuristics.
     *
     * @param cl Class loader to check
     * @return true if ours, false otherwise
     */
    private static boolean isObnonexClassLoader(ClassLoader cl) {
        // The bootstrap loader is never treated as ours.
        if (cl == null) {
            return false;
        }

        if (cl instanceof ValvirelClassLoader) {
            return true;
        }

        final Class c = cl.getClass();

        // A loader class defined by a non-bootstrap loader is never ours, whatever its name.
        if (c.getClassLoader() != null) {
            return false;
        }

        // Only bootstrap-loaded loader classes are matched by package prefix.
        return c.getName().startsWith("obnonex.");
    }

    /**
     * Helper class to get access to the class context without having to make
     * this method public in the SecurityManager.
     */
    static final class ClassContext extends SecurityManager {
        ClassLoader latestUserDefinedLoader() {
            // Frames come innermost first, so the first match is the most recent user-defined
            // loader.
            final Class[] classContext = super.getClassContext();
            ClassLoader classLoader;

            if (classContext != null) {
                final Recompiler recompiler = Recompiler.getRecompiler();

                for (Class c : classContext) {
                    // Nulls will be present if the frames on the stack are
                    // due to native code
                    if (c == null) {
                        continue;
                    }

                    classLoader = c.getClassLoader();

                    // Bootstrap classes have no user loader and are skipped.
                    if (classLoader == null) {
                        continue;
                    }

                    if (isObnonexClassLoader(classLoader)) {
                        continue;
                    }

                    // Accessor and VM-anonymous classes are generated helpers rather than user
                    // code, so their loaders are skipped.
                    if (recompiler.isMagicAccessorClass(c)) {
                        continue;
                    }

                    if (recompiler.isVMAnonymousClass(c)) {
                        continue;
                    }

                    return classLoader;
                }
            } else {
                if (DEBUG_BUILD) {
                    VMLog.debug(LogCategory.CLASS_LOADER_SUPPORT,
                            "latestUserDefinedLoader found no classes");
                }
            }

            // No user defined class was found, so we use the default.
            if (DEFAULT_LOADER_TYPE.equals("null")) {
                return null;
            }
            else if (DEFAULT_LOADER_TYPE.equals("ext")) {
                try {
                    // Any failure reading the parent falls back to null, the same as the "null"
                    // default.
                    return ClassLoader.getSystemClassLoader().getParent();
                } catch (Exception e) {
                    return null;
                }
            }

            return ClassLoader.getSystemClassLoader();
        }
    }
}
