package valvirel.core.env;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

/**
 * Static facade over the installed class loader support of the environment: it converts between
 * class loaders and {@link ClassLoaderReference}s and tells application loaders from the
 * runtime's own. Installed once, before the recompiler starts.
 */
public abstract class ClassLoaderSupport {

    /**
     * Set once by install and never cleared. Every helper below dereferences it, so calling one
     * before install throws NullPointerException; asClassLoader(null) is the only exception.
     */
    private static ClassLoaderSupport support;

    /**
     * Only one support may be installed; a second install throws.
     */
    public static void install(ClassLoaderSupport support) {
        // A null argument passes this check and leaves support unset, so a later install can still
        // succeed.
        if (ClassLoaderSupport.support != null) throw new IllegalStateException();
        ClassLoaderSupport.support = support;
    }

    public static boolean isLoaded() {
        return support != null;
    }

    protected abstract ClassLoaderReference asClassLoaderReferenceImpl(ClassLoader classLoader);

    protected abstract ClassLoader asClassLoaderImpl(ClassLoaderReference classLoader);

    protected abstract boolean isApplicationLoaderImpl(ClassLoader classLoader);

    protected abstract boolean isKernelClassImpl(Class clazz);

    protected abstract ClassLoader getPlatformLoaderImpl();

    protected abstract InputStream getResourceAsStreamImpl(ClassLoaderReference classLoader, String resourceName)
            throws IOException;

    /**
     * @return the reference for the loader (null being the bootstrap loader)
     */
    public static ClassLoaderReference asClassLoaderReference(ClassLoader classLoader) {
        return support.asClassLoaderReferenceImpl(classLoader);
    }

    /**
     * @return the loader of the reference; null for a null reference
     */
    public static ClassLoader asClassLoader(ClassLoaderReference classLoader) {
        // Null is answered here without consulting support, so this call works even before
        // install.
        if (classLoader == null) {
            return null;
        }
        return support.asClassLoaderImpl(classLoader);
    }

    public static boolean isApplicationLoader(ClassLoader classLoader) {
        return support.isApplicationLoaderImpl(classLoader);
    }

    public static boolean isApplicationLoader(ClassLoaderReference classLoader) {
        // A null reference becomes a null loader, which is what isApplicationLoaderImpl then
        // receives.
        return support.isApplicationLoaderImpl(asClassLoader(classLoader));
    }

    public static boolean isKernelClass(Class clazz) {
        return support.isKernelClassImpl(clazz);
    }

    /**
     * @return the loader of the JRE's platform (or extension) classes
     */
    public static ClassLoader getPlatformLoader() {
        return support.getPlatformLoaderImpl();
    }

    public static InputStream getResourceAsStream(ClassLoaderReference classLoader, String resourceName)
            throws IOException {
        return support.getResourceAsStreamImpl(classLoader, resourceName);
    }

    /**
     * A method the runtime calls on application objects must name only types that every loader
     * sees the same: primitives and the classes of the bootstrap and platform loaders, never a
     * class of the application or of the runtime.
     *
     * @return true if all parameter and return types of the method are such types
     */
    public static boolean isCompatibleMethod(Method method) {
        if (!isCompatibleType(method.getReturnType())) {
            return false;
        }
        for (Class<?> type : method.getParameterTypes()) {
            if (!isCompatibleType(type)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isCompatibleType(Class<?> type) {
        // Unwraps arrays of any depth, so int[][] is judged as int and String[] as String.
        while (type.isArray()) {
            type = type.getComponentType();
        }
        // void.class is primitive too, so a void return type passes.
        if (type.isPrimitive()) {
            return true;
        }
        final ClassLoader loader = type.getClassLoader();
        // A null loader is the bootstrap loader. The platform loader is asked for again on every
        // call, through the installed support.
        return loader == null || loader == getPlatformLoader();
    }
}
