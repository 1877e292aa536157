/*
 * Defines the classes javac produced for a patch and resolves every other name they reference.
 * loadClass tries, in order, the generated class buffers; then names starting with "renlera.", the
 * patch base type and the Inaccessible annotation, which come from the environment; and finally
 * guest classes through the backend reference, after decoding the name. Each generated buffer is
 * removed from the map as it is defined, so the map passed in is consumed. Resource lookups find
 * nothing.
 */
package valvirel.core.armr.patch;

import drlvm.unsafe.Inaccessible;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.ClassLoaderReference;
import valvirel.core.env.ClassLoaderSupport;
import valvirel.core.env.Environment;
import valvirel.core.env.NSLRSupport;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.MemberInfo;
import valvirel.core.recompiler.Recompiler;

/**
 * <code>ClassLoader</code> reference used by the ARMR backend to define newly compiled
 * {@link CodeImpl} classes.
 *
 * @see ClassLoaderReference
 */
public class ARMRClassLoader extends ClassLoader implements ClassLoaderReference {

    /**
     * Reference that guest-class lookups are delegated to.
     */
    protected final ClassLoaderReference backend;
    /**
     * Pending javac output keyed by class name; set to null once every entry has been defined.
     */
    protected Map<String, JavacFileManager.GeneratedClassBuffer> generatedClasses;

    public ARMRClassLoader(ClassLoaderReference backend, Map<String, JavacFileManager.GeneratedClassBuffer> generatedClasses) {
        // The backend reference is converted to a ClassLoader and installed as this loader's
        // parent.
        super(ClassLoaderSupport.asClassLoader(backend));
        this.backend = backend;
        this.generatedClasses = generatedClasses;
    }

    @Override
    public final Class<?> loadClass(String name) throws ClassNotFoundException {
        return loadClass(name, false);
    }

    @Override
    public Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // Generated classes are checked first, so a patch class shadows any guest or runtime class
        // with the same name.
        Class<?> cls = loadGeneratedClass(name);
        if (null != cls) {
            return cls;
        }

        // ARMR API classes and the patch base types come from the runtime, not from the guest
        boolean bootstrap = name.startsWith("renlera.")
                || CodeImpl.class.getName().equals(name)
                || Inaccessible.class.getName().equals(name);
        if (bootstrap)
            return Environment.getEnvironment().loadObnonexClass(name);

        return loadGuestClass(NSLRSupport.decodeName(name), resolve);
    }

    // ------------------------------------------------------------------------

    protected Class<?> loadGeneratedClass(String name) {
        // Null or empty means nothing is left to define, so the lookup falls through without
        // consulting findLoadedClass.
        if (null == generatedClasses || generatedClasses.size() == 0)
            return null;

        // A class this loader already defined is returned as is; its buffer was removed when it
        // was defined, so it could not be rebuilt.
        Class<?> cls = super.findLoadedClass(name);
        if (null != cls && cls.getClassLoader() == this)
            return cls;

        // Removing the buffer means each generated class is defined at most once.
        JavacFileManager.GeneratedClassBuffer cb = generatedClasses.remove(name);
        if (null != cb) {
            if (generatedClasses.size() == 0)
                generatedClasses = null;

            try {
                ClassFileInfo info = new ClassFileInfo(cb.getBytes());
                // The bytes go through the recompiler, which defines the class in this loader.
                return getRecompiler().recompileAndDefineClass(this, cb.getName(), info, true);
            } catch (Exception ex) {
                // A definition failure only trips the self-test when it is enabled; otherwise null
                // is returned and loadClass moves on to the bootstrap and guest lookups.
                BuiltInSelfTest.ARMR.failIfEnabled(ex);
            }
        }
        return null;
    }

    @Override
    public URL getResource(String name) {
        // Patch code sees no resources through this loader; getResources returns an empty
        // enumeration and getResourceAsStream returns null.
        return null;
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        return new Vector<URL>(0).elements();
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        return null;
    }

    // ------------------------------------------------------------------------

    public Class loadGuestClass(String name, boolean resolve) throws ClassNotFoundException {
        return backend.loadGuestClass(name, resolve);
    }

    public Recompiler getRecompiler() {
        return Recompiler.getRecompiler();
    }

    public Class<?> defineProcessedGuestClass(String className, byte[] bytes, int codeLength, int maxLocals, MemberInfo memberInfo) throws ClassFormatError {
        // NOT USED
        BuiltInSelfTest.ENVIRONMENT.failIfEnabled("Invalid operation");
        throw new UnsupportedOperationException();
    }

    public String isDisallowedClass(String name) {
        return null;
    }

    public Class findLoadedGuestClass(String className) {
        // Looks only in this loader's own record of loaded classes, without delegating; CodeBlock
        // uses it to recover a patch class compiled earlier.
        return super.findLoadedClass(className);
    }

}
