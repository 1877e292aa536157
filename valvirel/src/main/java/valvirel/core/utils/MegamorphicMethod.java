/*
 * Method accessor that re-resolves its cached Method whenever the receiver's class is not a
 * subtype of the Method's declaring class. invokeExact and isInstanceOfExact both route through
 * checkMethod, which looks the symbol up in the receiver's loader, caches the result in the
 * inherited method field, and remembers a loader whose lookup failed.
 */
package valvirel.core.utils;

import java.lang.reflect.Method;

import valvirel.core.config.BuiltInSelfTest;

public final class MegamorphicMethod<V> extends MethodAccess<V> {

    private Object lastFailedLoaderRef = void.class;

    public MegamorphicMethod(String symbol) {
        super(BuiltInSelfTest.REFLECTION, symbol);
        initialized = true;
    }

    public MegamorphicMethod(BuiltInSelfTest testCase, String symbol) {
        super(testCase, symbol);
        initialized = true;
    }

    public MegamorphicMethod(Object receiver, String symbol) {
        super(receiver, symbol);
        initialized = true;
    }

    public MegamorphicMethod(BuiltInSelfTest testCase, Object receiver, String symbol) {
        super(testCase, receiver, symbol);
        initialized = true;
    }

    @Override boolean isInstanceOfExact(Method method, Object target) {
        if (method == null || target != null) {
            method = checkMethod(target, method);
        }
        return super.isInstanceOfExact(method, target);
    }

    @Override ClassLoader getCallerClassLoader() {
        return null;
    }

    @Override V invokeExact(Method method, Object receiver, Object[] params) {
        if (method == null || receiver != null) {
            method = checkMethod(receiver, method);
        }
        return super.invokeExact(method, receiver, params);
    }

    private Method checkMethod(Object target, Method method) {
        if (method == null || !method.getDeclaringClass().isAssignableFrom(target.getClass())) {
            return reloadMethod(target);
        }
        return method;
    }

    private Method reloadMethod(Object target) {
        // With no target, the lookup uses the inherited classLoader field. A target replaces it
        // with the loader of its own class, and if that loader's last lookup failed, the method
        // returns null without searching.
        ClassLoader loader = classLoader;
        if (target != null) {
            loader = target.getClass().getClassLoader();
            if (loader == lastFailedLoaderRef) {
                return null;
            }
        }
        Method result = getMethod(loader, symbol);
        // void.class marks that no loader has failed; the result, possibly null, becomes the
        // shared cached method.
        lastFailedLoaderRef = result != null ? void.class : loader;
        method = result;
        return result;
    }
}
