/*
 * Holds at most one implementation, set once by install (a second call throws
 * IllegalStateException), and forwards transform with the loader, name and off/len byte range to
 * it; with none installed, transform returns null rather than the input bytes.
 */
package valvirel.core.env;

public abstract class NativeAgentSupport {

    private static NativeAgentSupport support;

    public static void install(NativeAgentSupport support) {
        if (NativeAgentSupport.support != null) throw new IllegalStateException();
        NativeAgentSupport.support = support;
    }

    protected abstract byte[] transformImpl(ClassLoaderReference loader, String name, byte[] bytes, int off, int len);

    public static byte[] transform(ClassLoaderReference loader, String name, byte[] bytes, int off, int len) {
        final NativeAgentSupport support = NativeAgentSupport.support;
        if (support != null)
            return support.transformImpl(loader, name, bytes, off, len);
        else
            return null;
    }
}
