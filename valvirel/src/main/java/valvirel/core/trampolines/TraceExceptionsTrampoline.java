/*
 * Passes caught and thrown exceptions, each with a method name, to the most recently constructed
 * subclass instance; unlike the other trampolines, each new instance replaces impl. Calls made
 * before any instance exists do nothing.
 */
package valvirel.core.trampolines;

import valvirel.core.env.KeepClass;
import valvirel.core.env.KeepClassMember;

/**
 * Trampoline class for tracing exceptions
 */
@KeepClass
@SuppressWarnings({"unused"})
public abstract class TraceExceptionsTrampoline extends BootstrapTrampoline {
    // Matches this class's package and simple name, so it must change if the class is moved or
    // renamed.
    public final static String TRACE_EXCEPTIONS_TRAMPOLINE_CLASS_NAME = "valvirel.core.trampolines.TraceExceptionsTrampoline";
    private static TraceExceptionsTrampoline impl;

    protected TraceExceptionsTrampoline() {
        impl = this;
    }

    // Trampolines

    protected abstract void traceCatchImpl(Throwable exception, String methodName);

    protected abstract void traceThrowImpl(Throwable exception, String methodName);

    @KeepClassMember
    public static void traceCatch(Throwable exception, String methodName) {
        if (impl != null) {
            impl.traceCatchImpl(exception, methodName);
        }
    }

    @KeepClassMember
    public static void traceThrow(Throwable exception, String methodName) {
        if (impl != null) {
            impl.traceThrowImpl(exception, methodName);
        }
    }

}
