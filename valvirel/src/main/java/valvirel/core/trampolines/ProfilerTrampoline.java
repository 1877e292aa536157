/*
 * Forwards profiling events, each keyed by an int patch index, to the last subclass constructed.
 * Unlike the other trampolines, every entry point first checks for an instance and silently does
 * nothing while none exists, and in that case time returns 0.
 */
package valvirel.core.trampolines;

import valvirel.core.env.KeepClassMember;

public abstract class ProfilerTrampoline extends BootstrapTrampoline {
    protected ProfilerTrampoline() {
        // Overwrites any earlier instance, so the most recently constructed profiler receives all
        // events.
        impl = this;
    }

    /// bootstrap part

    private static ProfilerTrampoline impl;

    protected abstract long timeImpl(int patchIndex);
    protected abstract void syncImpl(int patchIndex);
    protected abstract void exitImpl(int patchIndex, long trackValue);
    protected abstract void athrowImpl(int patchIndex);
    protected abstract void caughtImpl(int patchIndex);
    protected abstract void newedImpl(int patchIndex);
    protected abstract void errorImpl(int patchIndex, long trackValue);
    protected abstract void newRefImpl(Object ref);

    @KeepClassMember
    public static long time(int patchIndex) {
        if (impl != null)
            return impl.timeImpl(patchIndex);
        else return 0;
    }

    @KeepClassMember
    public static void sync(int patchIndex) {
        if (impl != null)
            impl.syncImpl(patchIndex);
    }

    @KeepClassMember
    public static void exit(int patchIndex, long trackValue) {
        if (impl != null)
            impl.exitImpl(patchIndex, trackValue);
    }

    @KeepClassMember
    public static void athrow(int patchIndex) {
        if (impl != null)
            impl.athrowImpl(patchIndex);
    }

    @KeepClassMember
    public static void caught(int patchIndex) {
        if (impl != null)
            impl.caughtImpl(patchIndex);
    }

    @KeepClassMember
    public static void newed(int patchIndex) {
        if (impl != null)
            impl.newedImpl(patchIndex);
    }

    @KeepClassMember
    public static void error(int patchIndex, long trackValue) {
        if (impl != null)
            impl.errorImpl(patchIndex, trackValue);
    }

    /**
     * newRef is the only event that carries an object instead of a patch index.
     */
    @KeepClassMember
    public static void newRef(Object ref) {
        if (impl != null)
            impl.newRefImpl(ref);
    }
}
