package valvirel.core.env;

import valvirel.core.recompiler.MemberInfo;
import valvirel.core.recompiler.Recompiler;

/**
 * A class loader as the recompiler sees it: either a wrapped application loader or a loader of the
 * runtime. {@link ClassLoaderSupport} converts between the two views.
 */
public interface ClassLoaderReference {

    /**
     * The recompiler that processes the classes defined through this reference.
     */
    Recompiler getRecompiler();

    /**
     * @param className a dotted class name
     * @return the prohibited package the class is in, or null if the class is allowed
     */
    String isDisallowedClass(String className);

    /**
     * Defines a class whose bytes went through the recompiler.
     */
    Class<?> defineProcessedGuestClass(String className, byte[] code, int offset, int length, MemberInfo info)
            throws ClassFormatError;

    Class loadClass(String name) throws ClassNotFoundException;

    /**
     * The guest counterpart of loadClass; resolve keeps the meaning it has in
     * ClassLoader.loadClass(String, boolean).
     */
    Class loadGuestClass(String name, boolean resolve) throws ClassNotFoundException;

    /**
     * @return the class of that name already defined or recorded by this loader, or null
     */
    Class findLoadedGuestClass(String name);
}
