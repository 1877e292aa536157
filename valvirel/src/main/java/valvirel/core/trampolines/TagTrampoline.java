/*
 * Routes tag lookups for any object to the first constructed subclass instance, returning whatever
 * its getTagImpl gives back.
 */
package valvirel.core.trampolines;

import valvirel.core.env.KeepClassMember;

/**
 * Trampoline for tag access
 */
@SuppressWarnings("unused")
public abstract class TagTrampoline extends BootstrapTrampoline {
    private static TagTrampoline impl;

    protected TagTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    // Trampoline

    @KeepClassMember
    public static Object getTag(Object target) {
        // Throws NullPointerException if no subclass has been constructed yet.
        return impl.getTagImpl(target);
    }

    // Abstract methods

    protected abstract Object getTagImpl(Object target);
}
