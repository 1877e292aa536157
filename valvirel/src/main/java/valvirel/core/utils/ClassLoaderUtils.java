/*
 * Finds the top of the class loader hierarchy once, at class load, and reads JRE class files as
 * raw bytes through the system loader.
 */
package valvirel.core.utils;

import valvirel.core.config.BuiltInSelfTest;

public final class ClassLoaderUtils {
    private static final ClassLoader platformClassLoader;
    static {
        ClassLoader classLoader = ClassLoader.getSystemClassLoader();
        // Walk up the hierarchy to the topmost loader, the one without a parent.
        while (classLoader.getParent() != null) {
            classLoader = classLoader.getParent();
        }
        platformClassLoader = classLoader;
        // Self-check on the result of the walk: the top loader must exist and have no parent, or
        // the CLASSLOADING self-test is failed.
        if (platformClassLoader == null || platformClassLoader.getParent() != null) {
            BuiltInSelfTest.CLASSLOADING.fail("Invalid Platform ClassLoader '" + platformClassLoader + "'");
        }
    }
    public static ClassLoader getExtOrPlatformLoader() {
        return platformClassLoader;
    }
    public static byte[] getJREClassFile(Class classInJRE) {
        return getJREClassFile(classInJRE.getName());
    }
    /**
     * Turns a binary name into a resource path, for example `java.lang.String` into
     * `java/lang/String.class`, and reads it fully. Any failure goes through the CLASSLOADING
     * self-test, which decides how it is thrown.
     */
    private static byte[] getJREClassFile(String className) {
        try {
            return InputStreamUtils.getBytes(ClassLoader.getSystemResourceAsStream(className.replace('.', '/') + ".class"));
        }
        catch (Exception e) {
            throw BuiltInSelfTest.CLASSLOADING.failIfEnabledWithThrow(e);
        }
    }
}
