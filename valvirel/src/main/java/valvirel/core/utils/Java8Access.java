/*
 * Defines a class from a byte range in a given loader on pre-module JVMs, and lists the boot class
 * path as URLs. Non-IBM hosts try UnsafeUtils first and fall back to the private
 * Proxy.defineClass0 on any failure. IBM hosts always use defineClass0, routed through
 * NativeMethodAccessorImpl.invoke0. Both reflective handles are resolved lazily, once, and cached
 * in volatile fields.
 */
package valvirel.core.utils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.JREInfo;

public final class Java8Access {

    /**
     * These handles are read without a lock in defineClass and written by the synchronized init
     * methods, which re-check for null so that racing first callers resolve each handle only once.
     */
    private static volatile Method NativeMethodAccessorImpl_invoke0;
    private static volatile Method Proxy_defineClass0;

    static Class defineClass(
            ClassLoader loader,
            String className,
            byte[] buffer,
            int offset,
            int length
    ) throws Exception {
        if (!JREInfo.getHostInfo().isIBM()) {
            try {
                // Any Throwable from the Unsafe path, including a linkage error, is swallowed, and
                // the reflective path below is tried instead.
                return UnsafeUtils.defineClass(className, buffer, offset, length, loader, null);
            } catch (Throwable ignored) {
            }
        }
        if (Proxy_defineClass0 == null) {
            initProxy();
        }
        // The arguments follow defineClass0's parameter order (loader, name, bytes, offset,
        // length); the ints are boxed for Method.invoke.
        Object[] params = new Object[5];
        params[0] = loader;
        params[1] = className;
        params[2] = buffer;
        params[3] = offset;
        params[4] = length;
        try {
            if (JREInfo.getHostInfo().isIBM()) {
                if (NativeMethodAccessorImpl_invoke0 == null) {
                    initNativeMethodAccessorImpl();
                }
                // invoke0 takes the target Method, a receiver (null, because defineClass0 is
                // static) and the argument array.
                return (Class) NativeMethodAccessorImpl_invoke0.invoke(null, Proxy_defineClass0, null, params);
            } else {
                return (Class) Proxy_defineClass0.invoke(null, params);
            }
        } catch (InvocationTargetException e) {
            // The InvocationTargetException is handed to ReflectionUtils.deInvoke, and whatever
            // that returns is thrown.
            throw ReflectionUtils.deInvoke(e);
        }
    }

    private static synchronized void initNativeMethodAccessorImpl() {
        if (NativeMethodAccessorImpl_invoke0 != null)
            return;
        try {
            Method invoke0 = Class.forName("sun.reflect.NativeMethodAccessorImpl").getDeclaredMethod(
                    "invoke0", Method.class, Object.class, Object[].class);
            invoke0.setAccessible(true);
            NativeMethodAccessorImpl_invoke0 = invoke0;
        } catch (Throwable e) {
            BuiltInSelfTest.ENVIRONMENT.fail(e);
        }
    }

    private static synchronized void initProxy() {
        if (Proxy_defineClass0 != null)
            return;
        try {
            Method proxy_defineClass0 = Proxy.class.getDeclaredMethod(
                    "defineClass0", ClassLoader.class, String.class, byte[].class, int.class, int.class);
            proxy_defineClass0.setAccessible(true);
            Proxy_defineClass0 = proxy_defineClass0;
        } catch (Throwable e) {
            BuiltInSelfTest.ENVIRONMENT.fail(e);
        }
    }

    public static URL[] getBootstrapURLs() {
        // Entries are split on the platform separator, so on Unix "a.jar:b.jar" gives two URLs; an
        // entry whose URL cannot be formed is dropped silently.
        String[] classpath = System.getProperty("sun.boot.class.path").split(File.pathSeparator);
        List<URL> result = new ArrayList<URL>(classpath.length);
        for (String entry : classpath) {
            try {
                result.add(new File(entry).toURL());
            } catch (MalformedURLException ignore) {
            }
        }
        return result.toArray(new URL[result.size()]);
    }
}
