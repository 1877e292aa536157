/*
 * Routes a reflective call (method, receiver and argument array) to the first subclass
 * constructed; invoke uses that instance without a null check, so one must exist first.
 */
package valvirel.core.trampolines;

import java.lang.reflect.Method;

import valvirel.core.env.KeepClassMember;

public abstract class ReflectTrampoline extends BootstrapTrampoline {
    protected ReflectTrampoline() {
        if (impl == null) impl = this;
    }

    /// bootstrap part

    private static ReflectTrampoline impl;

    protected abstract Object invokeImpl(Method method, Object receiver, Object[] args) throws Exception;

    @KeepClassMember
    public static Object invoke(Method method, Object receiver, Object[] args) throws Exception {
        return impl.invokeImpl(method, receiver, args);
    }
}
