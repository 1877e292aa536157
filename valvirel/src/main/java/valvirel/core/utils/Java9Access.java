/*
 * Defines classes in a loader and lists the locations of the system modules on module-based JVMs.
 * At class initialization it tries to load a native library and fixes NATIVE_LIBRARY_SUPPORTED
 * once, and defineClass then picks the native or the reflective path by that flag. Module APIs are
 * reached through MethodAccess handles built from descriptor strings, so the code has no
 * compile-time reference to java.lang.module.
 */
package valvirel.core.utils;

import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import valvirel.core.config.BuiltInSelfTest;

public final class Java9Access {

    private static final boolean NATIVE_LIBRARY_SUPPORTED;

    /**
     * Resolved lazily by initClassLoader and read without a lock; because the field is volatile, a
     * thread that sees it non-null also sees the Method already made accessible.
     */
    private static volatile Method ClassLoader_defineClass1;

    public static final MethodAccess ModuleFinder_ofSystem = new MethodAccess(
            BuiltInSelfTest.RECOMPILER, "java/lang/module/ModuleFinder.ofSystem()Ljava/lang/module/ModuleFinder;");
    public static final MethodAccess<Set> ModuleFinder_findAll = new MethodAccess<Set>(
            BuiltInSelfTest.RECOMPILER, "java/lang/module/ModuleFinder.findAll()Ljava/util/Set;");
    public static final MethodAccess ModuleReference_location = new MethodAccess(
            BuiltInSelfTest.RECOMPILER, "java/lang/module/ModuleReference.location()Ljava/util/Optional;");
    public static final MethodAccess Optional_isPresent = new MethodAccess(
            BuiltInSelfTest.RECOMPILER, "java/util/Optional.isPresent()Z");
    public static final MethodAccess Optional_get = new MethodAccess(
            BuiltInSelfTest.RECOMPILER, "java/util/Optional.get()Ljava/lang/Object;");

    static {
        // The flag is true only when the library loads and enableNativeLibrary returns true; a
        // missing library shows up as UnsatisfiedLinkError and leaves the flag false.
        boolean nativeLibrarySupported;
        try {
            System.loadLibrary("obnonex");
            nativeLibrarySupported = enableNativeLibrary();
        } catch (UnsatisfiedLinkError ignored) {
            nativeLibrarySupported = false;
        }
        NATIVE_LIBRARY_SUPPORTED = nativeLibrarySupported;
    }

    private static native boolean enableNativeLibrary();

    public static Class defineClass(
            ClassLoader loader,
            String className,
            byte[] buffer,
            int offset,
            int length
    ) throws Exception {
        // The flag is fixed at class initialization, so every call on one JVM takes the same path.
        if (NATIVE_LIBRARY_SUPPORTED) {
            return defineClassNative(loader, className, buffer, offset, length);
        } else {
            return defineClassReflect(loader, className, buffer, offset, length);
        }
    }

    private static Class defineClassReflect(
            ClassLoader loader,
            String className,
            byte[] buffer,
            int offset,
            int length
    ) throws Exception {
        if (ClassLoader_defineClass1 == null) {
            initClassLoader();
        }
        // defineClass1 is static, hence the null receiver; the two trailing nulls leave the
        // protection domain and the source unset.
        return (Class) ClassLoader_defineClass1.invoke(null, loader, className, buffer, offset, length, null, null);
    }

    /**
     * Re-checks under the lock so that racing first callers resolve the method once. On failure
     * the field stays null and the error goes to the ENVIRONMENT self-test.
     */
    private static synchronized void initClassLoader() {
        if (ClassLoader_defineClass1 != null) {
            return;
        }
        try {
            Method classLoaderDefineClass = ClassLoader.class.getDeclaredMethod(
                    "defineClass1",
                    ClassLoader.class,
                    String.class,
                    byte[].class,
                    int.class,
                    int.class,
                    ProtectionDomain.class,
                    String.class
            );
            classLoaderDefineClass.setAccessible(true);
            ClassLoader_defineClass1 = classLoaderDefineClass;
        } catch (Throwable e) {
            BuiltInSelfTest.ENVIRONMENT.fail(e);
        }
    }

    private static Class defineClassNative(
            ClassLoader loader,
            String className,
            byte[] buffer,
            int offset,
            int length
    ) throws Exception {
        BuiltInSelfTest.ENVIRONMENT.fail("NOT DONE YET");
        return null;
    }

    public static Set findAllSystemModules() {
        // ofSystem is static, hence the null receiver; the returned set holds ModuleReference
        // objects, kept as a raw type.
        Object finder = ModuleFinder_ofSystem.invoke(null);
        Set moduleReferences = (Set) ModuleFinder_findAll.invoke(finder);
        return moduleReferences;
    }

    public static URL[] getBootstrapURLs() {
        Set moduleReferences = findAllSystemModules();
        List<URL> result = new ArrayList<URL>(moduleReferences.size());
        // Each reference's location is an Optional of URI. Absent or null locations, and URIs that
        // cannot become URLs, are skipped, so the array can be shorter than the module count, and
        // its order follows the set's iteration.
        for (Object moduleReference : moduleReferences) {
            Object uriOptional = ModuleReference_location.invoke(moduleReference);
            if (Optional_isPresent.invokeBoolean(uriOptional)) {
                URI location = (URI) Optional_get.invoke(uriOptional);
                if (location != null) {
                    try {
                        result.add(location.toURL());
                    } catch (MalformedURLException ignored) {
                    }
                }
            }
        }
        return result.toArray(new URL[result.size()]);
    }
}
