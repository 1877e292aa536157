/*
 * Static facade that routes each call to at most one installed implementation of the protected
 * abstract hooks, held in a single static field. Every public method reads that field once into a
 * local and calls the matching Impl hook when it is set. Otherwise it returns its input unchanged,
 * or clazz.getName() for the two Class overloads. Calls made before install get the pass-through
 * result. The ClassLoaderReference overloads convert the loader through
 * ClassLoaderSupport.asClassLoader and then reuse the ClassLoader overloads.
 */
package valvirel.core.env;

public abstract class NSLRSupport {

    /**
     * Null until install sets it; no method resets it, so once set the implementation stays for
     * the life of the class.
     */
    private static NSLRSupport support;

    public static void install(NSLRSupport support) {
        // A second install throws UnsupportedOperationException. Passing null while none is
        // installed leaves the field null, so a later install still succeeds.
        if (NSLRSupport.support != null) throw new UnsupportedOperationException();
        NSLRSupport.support = support;
    }

    protected abstract Throwable decodeImpl(Throwable t);

    public static Throwable decode(Throwable t) {
        // Reading the field once into a local means the null check and the call use the same
        // reference; the same pattern repeats in each method below.
        final NSLRSupport support = NSLRSupport.support;
        if (support != null) t = support.decodeImpl(t);
        return t;
    }

    protected abstract String getNameImpl(Class<?> clazz);

    public static String getName(Class<?> clazz) {
        final NSLRSupport support = NSLRSupport.support;
        if (support != null) return support.getNameImpl(clazz);
        // Without an implementation this and decodeName(Class) give the same string, and a null
        // clazz throws NullPointerException here.
        return clazz.getName();
    }

    protected abstract String encodeNameImpl(String name);

    public static String encodeName(String name) {
        final NSLRSupport support = NSLRSupport.support;
        if (support != null) name = support.encodeNameImpl(name);
        return name;
    }

    protected abstract String encodeDescriptorImpl(String descriptor);

    public static String encodeDescriptor(String descriptor) {
        final NSLRSupport support = NSLRSupport.support;
        if (support != null) descriptor = support.encodeDescriptorImpl(descriptor);
        return descriptor;
    }

    protected abstract String decodeNameImpl(String name);

    public static String decodeName(String name) {
        final NSLRSupport support = NSLRSupport.support;
        if (support != null) name = support.decodeNameImpl(name);
        return name;
    }

    /**
     * Decoded counterpart of {@code Class.getName()}.
     */
    protected abstract String decodeNameImpl(Class<?> clazz);

    public static String decodeName(Class<?> clazz) {
        final NSLRSupport support = NSLRSupport.support;
        if (support != null) return support.decodeNameImpl(clazz);
        return clazz.getName();
    }

    protected abstract String decodeDescriptorImpl(String descriptor);

    public static String decodeDescriptor(String descriptor) {
        final NSLRSupport support = NSLRSupport.support;
        if (support != null) descriptor = support.decodeDescriptorImpl(descriptor);
        return descriptor;
    }

    //
    // Convenience API
    //

    public static String encodeName(ClassLoaderReference loader, String name) {
        // Each convenience overload only converts the loader and delegates, so with or without an
        // implementation it behaves like the ClassLoader overload it calls.
        return encodeName(ClassLoaderSupport.asClassLoader(loader), name);
    }

    public static String encodeDescriptor(ClassLoaderReference loader, String descriptor) {
        return encodeDescriptor(ClassLoaderSupport.asClassLoader(loader), descriptor);
    }

    public static String decodeName(ClassLoaderReference loader, String name) {
        return decodeName(ClassLoaderSupport.asClassLoader(loader), name);
    }

    public static String decodeDescriptor(ClassLoaderReference loader, String descriptor) {
        return decodeDescriptor(ClassLoaderSupport.asClassLoader(loader), descriptor);
    }

    protected abstract String encodeNameImpl(ClassLoader loader, String name);

    public static String encodeName(ClassLoader loader, String name) {
        final NSLRSupport support = NSLRSupport.support;
        if (support != null) name = support.encodeNameImpl(loader, name);
        return name;
    }

    protected abstract String encodeDescriptorImpl(ClassLoader loader, String descriptor);

    public static String encodeDescriptor(ClassLoader loader, String descriptor) {
        final NSLRSupport support = NSLRSupport.support;
        if (support != null) descriptor = support.encodeDescriptorImpl(loader, descriptor);
        return descriptor;
    }

    protected abstract String decodeNameImpl(ClassLoader loader, String name);

    public static String decodeName(ClassLoader loader, String name) {
        final NSLRSupport support = NSLRSupport.support;
        if (support != null) name = support.decodeNameImpl(loader, name);
        return name;
    }

    protected abstract String decodeDescriptorImpl(ClassLoader loader, String descriptor);

    public static String decodeDescriptor(ClassLoader loader, String descriptor) {
        final NSLRSupport support = NSLRSupport.support;
        if (support != null) descriptor = support.decodeDescriptorImpl(loader, descriptor);
        return descriptor;
    }
}
