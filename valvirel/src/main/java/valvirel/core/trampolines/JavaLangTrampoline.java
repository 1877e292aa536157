/*
 * Forwards Package.defineSystemPackage, hooked only for the JRE versions the annotation lists, to
 * the first constructed subclass, passing the package name and spec version and returning its
 * result.
 */
package valvirel.core.trampolines;

import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.JREInfo;

public abstract class JavaLangTrampoline extends BootstrapTrampoline
{
    private static JavaLangTrampoline impl;
    
    protected JavaLangTrampoline()
    {
        if(impl == null)
        {
            impl = this;
        }
    }

    protected abstract Object defineSystemPackageImpl(String name, String specVersion);
    
    // must remain public
    @EnterHookFor(method="java/lang/Package.defineSystemPackage(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Package;", jre={JREInfo.JROCKIT_4, JREInfo.JROCKIT_5, JREInfo.ANY_6})
    public static Object defineSystemPackage(Object me, Class cls, String name, String specVersion)
    {
        // The me and cls arguments are dropped.
        return impl.defineSystemPackageImpl(name, specVersion);
    }
}
