/*
 * Passes path normalisation and resolution from the JDK's platform file-system classes to a
 * subclass: Unix normalize on AIX, Linux and Solaris, and Windows normalize and resolve on
 * Windows, as the os attributes select. Each static hook drops its me and fs arguments and returns
 * whatever the subclass returns. The first subclass instance constructed becomes impl, and it must
 * exist before a hook runs.
 */
package valvirel.core.trampolines;

import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.OSInfo;

public abstract class JDKTaintPropagationTrampoline extends BootstrapTrampoline
{
    private static JDKTaintPropagationTrampoline impl;

    protected JDKTaintPropagationTrampoline()
    {
        if(impl == null)
        {
            impl = this;
        }
    }

    /**
     * Results are typed Object, so the subclass chooses what each hooked call yields.
     */
    protected abstract Object normalizeUnixPath(String pathname);
    protected abstract Object normalizeWinNTPath(String pathname);
    protected abstract Object resolveWinNTPath(String parent, String child);
    
    //must remain public
    @EnterHookFor(method="java/io/UnixFileSystem.normalize(Ljava/lang/String;)Ljava/lang/String;", os={OSInfo.AIX, OSInfo.LINUX, OSInfo.SOLARIS})
    public static Object normalizeUnix(Object me, Object fs, String pathname)
    {
        return impl.normalizeUnixPath(pathname);
    }
    
    //must remain public
    @EnterHookFor(method="java/io/WinNTFileSystem.normalize(Ljava/lang/String;)Ljava/lang/String;", os=OSInfo.WINDOWS)
    public static Object normalizeWinNT(Object me, Object fs, String pathname)
    {
        return impl.normalizeWinNTPath(pathname);
    }
    
    //must remain public
    @EnterHookFor(method="java/io/WinNTFileSystem.resolve(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;", os=OSInfo.WINDOWS)
    public static Object resolveWinNT(Object me, Object fs, String parent, String child)
    {
        return impl.resolveWinNTPath(parent, child);
    }
}
