package valvirel.core.trampolines;

import valvirel.core.env.KeepClass;
import valvirel.core.env.KeepClassMember;

/**
 * Called by the handlers of Throwable (and InvocationTargetException) with what they caught, so
 * that the throwables the runtime must not let the application swallow are thrown on.
 */
@KeepClass
public abstract class UncatchableThrowablesTrampoline extends BootstrapTrampoline {
    /**
     * Set by the first subclass constructed.
     */
    private static UncatchableThrowablesTrampoline impl;

    /**
     * The first constructed instance becomes impl; until one exists, evaluate does nothing.
     */
    protected UncatchableThrowablesTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    /**
     * Receives every throwable a handler catches. Throwing here propagates out of the handler;
     * returning lets the handler go on.
     */
    protected abstract void evaluateImpl(Throwable t);

    @KeepClassMember
    public static void evaluate(Throwable t) {
        // Handlers may run before the implementation exists; they then see no change.
        if (impl != null) {
            impl.evaluateImpl(t);
        }
    }
}
