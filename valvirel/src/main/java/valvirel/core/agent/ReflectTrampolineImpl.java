/*
 * Serves the ReflectTrampoline.invoke calls injected before Method.invoke. It asks the Recompiler
 * for the target's InvokeHookInfo, finds the hook method standing in for the target, and calls it,
 * wrapping its result in a ReturnAction. A null result means no hook applies. The first call for a
 * declaring class resolves hooks for all of that class's declared methods into METHOD_CACHE, and
 * later calls only consult the cache. The work runs inside doPrivileged, and checked exceptions
 * come back unwrapped.
 */
package valvirel.core.agent;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.concurrent.ConcurrentHashMap;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.TrampolineLoader;
import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.InvokeHook;
import valvirel.core.recompiler.InvokeHookInfo;
import valvirel.core.recompiler.MemberInfo;
import valvirel.core.recompiler.Recompiler;
import valvirel.core.recompiler.ReturnAction;
import valvirel.core.trampolines.ReflectTrampoline;

/**
 * Implementation of ReflectTrampoline.
 */
public final class ReflectTrampolineImpl extends ReflectTrampoline {
    private static final Recompiler RECOMPILER = Recompiler.getRecompiler();
    /**
     * Maps a declaring class to its declared methods that have hooks. An empty inner map records a
     * class that was scanned and found to have no usable hooks.
     */
    private static final ConcurrentHashMap<Class, ConcurrentHashMap<Method, Method>> METHOD_CACHE =
            new ConcurrentHashMap<Class, ConcurrentHashMap<Method, Method>>(32, 0.9f, 1);

    @Override
    protected Object invokeImpl(final Method method, final Object thisRef, final Object[] args) throws Exception {
        final InvokeHookInfo info = RECOMPILER.getInvokeHook(method.getDeclaringClass());

        // Without hook info for the declaring class, null is returned before any privileged work
        // or caching happens.
        if (info == null) {
            return null;
        }

        try {
            final Action result = AccessController
                    .doPrivileged(new PrivilegedExceptionAction<Action>() {
                        @Override
                        public Action run() throws Exception {
                            return invokeCachedMethod(info, method, thisRef, args);
                        }
                    });

            return result;
        } catch (final PrivilegedActionException pae) {
            // doPrivileged wraps only checked exceptions thrown by run, so the cause is always an
            // Exception and is rethrown as is.
            throw (Exception) pae.getCause();
        }
    }

    private static Action invokeCachedMethod(final InvokeHookInfo info, final Method method, final Object thisRef,
                                             final Object args[]) throws Exception {
        final ConcurrentHashMap<Method, Method> methods = METHOD_CACHE.get(method.getDeclaringClass());

        // A present inner map means the class was already scanned, so a method missing from it has
        // no hook and info is not consulted again.
        if (methods != null) {
            final Method hookMethod = methods.get(method);

            if (hookMethod == null) {
                return null;
            }

            return invokeHook(Modifier.isStatic(method.getModifiers()), hookMethod, thisRef, args);
        }

        return invokeUncachedMethod(info, method, thisRef, args);
    }

    private static Action invokeHook(final boolean isStatic, final Method hookMethod, final Object thisRef,
                                     final Object[] args) throws Exception {
        // Static targets get the arguments unchanged. For instance targets, the receiver is
        // prepended, so args {a, b} become {thisRef, a, b}.
        if (isStatic) {
            return new ReturnAction(hookMethod.invoke(null, args));
        }

        final Object newArgs[];

        // Method.invoke accepts null for no arguments, which here becomes an array holding only
        // the receiver.
        if (args == null) {
            newArgs = new Object[] { thisRef };
        } else {
            newArgs = new Object[args.length + 1];
            System.arraycopy(args, 0, newArgs, 1, args.length);
            newArgs[0] = thisRef;
        }

        // Hook methods are always invoked statically with a null receiver.
        return new ReturnAction(hookMethod.invoke(null, newArgs));
    }

    private static Action invokeUncachedMethod(final InvokeHookInfo info, final Method method, final Object thisRef,
                                               final Object args[]) throws Exception {
        final ConcurrentHashMap<Method, Method> methods =
                new ConcurrentHashMap<Method, Method>(4, 0.9f, 1);

        // One MemberInfo is reused for every declared method through set().
        final MemberInfo memberInfo = new MemberInfo();

        try {
            for (final Method m : method.getDeclaringClass().getDeclaredMethods()) {
                final InvokeHook hook = info.onInvoke(memberInfo.set(m), null);

                if (hook != null) {
                    final Method hookMethod = getHookMethod(hook, method);

                    if (hookMethod != null) {
                        methods.put(m, hookMethod);
                    }
                }
            }
        } catch (final Throwable t) {
            BuiltInSelfTest.REFLECTION.fail(t);
            methods.clear();
        } finally {
            // Runs even after a failure. putIfAbsent keeps whichever map a concurrent first call
            // published, so both callers then share one entry.
            METHOD_CACHE.putIfAbsent(method.getDeclaringClass(), methods);
        }

        // The current call is resolved directly rather than through the map just built, so it
        // still gets its hook even when the scan failed.
        final InvokeHook hook = info.onInvoke(memberInfo.set(method), null);

        if (hook != null) {
            final Method hookMethod = getHookMethod(hook, method);

            if (hookMethod != null) {
                return invokeHook(Modifier.isStatic(method.getModifiers()), hookMethod, thisRef, args);
            }
        }

        return null;
    }

    /**
     * Looks up the hook method in its trampoline class.
     */
    private static Method getHookMethod(final InvokeHook hook, final Method method) {
        try {
            // Hook class names use slashes, and TrampolineLoader is given the dotted form.
            final String className = hook.getHookClass().replace('/', '.');
            final Class hookClass = TrampolineLoader.getTrampoline(className);
            final Method hookMethods[] = hookClass.getDeclaredMethods();
            final MemberInfo memberInfo = new MemberInfo();

            for (Method hookMethod : hookMethods) {
                // Matches on both name and the descriptor computed by MemberInfo. The first match
                // is made accessible so that non-public hooks can be invoked.
                if (hookMethod.getName().equals(hook.getHookMethod())
                        && memberInfo.set(hookMethod).getDescriptor().equals(hook.getHookDescriptor())) {
                    hookMethod.setAccessible(true);

                    return hookMethod;
                }
            }

            // A missing hook is reported through BuiltInSelfTest like any other failure, and null
            // is returned so callers treat the method as unhooked.
            throw new NoSuchMethodException("Could not find hook method");
        } catch (final Throwable t) {
            BuiltInSelfTest.REFLECTION.fail(t);
            return null;
        }
    }
}
