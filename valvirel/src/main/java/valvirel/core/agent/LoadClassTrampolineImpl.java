/*
 * Returns the trampoline class TrampolineLoader gives for the name when the caller object is a
 * ClassLoader, and null otherwise.
 */
package valvirel.core.agent;

import valvirel.core.env.TrampolineLoader;
import valvirel.core.trampolines.LoadClassTrampoline;

/**
 * Implementation of LoadClassTrampoline.
 */
public final class LoadClassTrampolineImpl extends LoadClassTrampoline {
    @Override
    protected Class loadClassImpl(Object cl, String className) {
        if (cl instanceof ClassLoader) {
            return TrampolineLoader.getTrampoline(className);
        }

        return null;
    }
}
