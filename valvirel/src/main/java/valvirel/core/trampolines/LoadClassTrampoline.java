/*
 * Forwards loadClass calls, with the loader typed as Object, to the first subclass instance
 * constructed, returning the Class it yields.
 */
package valvirel.core.trampolines;

import valvirel.core.env.KeepClassMember;

public abstract class LoadClassTrampoline extends BootstrapTrampoline
{
    private static LoadClassTrampoline impl;
   
    protected LoadClassTrampoline()
    {
        if(impl == null)
        {
            impl = this;
        }
    }

    protected abstract Class loadClassImpl(Object loader, String name);
    
    @KeepClassMember
    public static Class loadClass(Object loader, String name)
    {
        return impl.loadClassImpl(loader, name);
    }
}
