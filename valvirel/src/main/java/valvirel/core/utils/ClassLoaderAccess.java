/*
 * Defines a class from bytecode, choosing the Java 9+ or the Java 8 route by asking `JREInfo`
 * about the host JRE.
 */
package valvirel.core.utils;

import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.JREInfo;

public final class ClassLoaderAccess {
    /**
     * Passes the whole trimmed byte array, from offset 0 to its full length, as the class body.
     */
    public static Class defineClass(ClassLoader classLoader, String name, ClassFileInfo classFileInfo) throws Exception {
        byte[] code = classFileInfo.getBytesTrimmed();
        return defineClass(classLoader, name, code, 0, code.length);
    }
    public static Class defineClass(ClassLoader classLoader, String name, byte[] code, int offset, int length) throws Exception {
        return JREInfo.getHostInfo().isJava9Plus() ?
            Java9Access.defineClass(classLoader, name, code, offset, length) : Java8Access.defineClass(classLoader, name, code, offset, length);
    }
}
