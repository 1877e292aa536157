/*
 * Hands URLClassLoader.getURLs results to a subclass, whose getURLsImpl receives the loader and
 * the URL array and returns the array the hook returns. The first subclass instance constructed
 * becomes impl for every call.
 */
package valvirel.core.trampolines;

import java.net.URL;
import java.net.URLClassLoader;

import valvirel.core.recompiler.ExitHookFor;

public abstract class GetURLsTrampoline extends BootstrapTrampoline
{
    private static GetURLsTrampoline impl;
    
    protected GetURLsTrampoline()
    {
        if(impl == null)
        {
            impl = this;
        }
    }
    
    protected abstract URL[] getURLsImpl(URLClassLoader classLoader, URL[] theURLs);
    
    // must remain public
    @ExitHookFor(method="java/net/URLClassLoader.getURLs()[Ljava/net/URL;")
    public static URL[] getURLs(Object me, URLClassLoader object, URL[] theURLs)
    {
        // The me argument is dropped.
        return impl.getURLsImpl(object, theURLs);
    }
}
