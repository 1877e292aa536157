/*
 * Forwards latestUserDefinedLoader calls to a subclass instance. Unlike its sibling trampolines,
 * each construction replaces impl, so the most recently constructed subclass handles every later
 * call.
 */
package valvirel.core.trampolines;

import valvirel.core.env.KeepClass;
import valvirel.core.env.KeepClassMember;

@KeepClass
public abstract class LatestUserDefinedLoaderTrampoline extends BootstrapTrampoline
{
    private static LatestUserDefinedLoaderTrampoline impl;
    
    protected LatestUserDefinedLoaderTrampoline()
    {
        impl = this;
    }
    
    protected abstract ClassLoader  latestUserDefinedLoaderImpl(ClassLoader loader);
    
    @KeepClassMember
    public static ClassLoader latestUserDefinedLoader(ClassLoader loader) throws Throwable
    {
        return impl.latestUserDefinedLoaderImpl(loader);
    }
}
