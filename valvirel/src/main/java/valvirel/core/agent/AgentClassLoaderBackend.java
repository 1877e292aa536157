/*
 * Adapts a plain ClassLoader to the ClassLoaderReference interface and pairs it with an
 * AgentRecompiler. Class loading goes through Class.forName with the wrapped loader.
 * findLoadedGuestClass calls ClassLoader.findLoadedClass through a MethodAccess that is built on
 * first use and then shared by every instance. Defining processed guest classes is not supported.
 */
package valvirel.core.agent;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.ClassLoaderReference;
import valvirel.core.recompiler.MemberInfo;
import valvirel.core.recompiler.Recompiler;
import valvirel.core.utils.MethodAccess;

@SuppressWarnings({"unchecked"})
public final class AgentClassLoaderBackend implements ClassLoaderReference
{
    // Built lazily by the first findLoadedGuestClass call that has a non-null loader, then reused
    // by all instances.
    private static MethodAccess findLoadedClass;

    AgentRecompiler recompiler;
    ClassLoader loader;

    public AgentClassLoaderBackend(ClassLoader loader)
    {
        // The cast requires the installed recompiler to be an AgentRecompiler, or a
        // ClassCastException is thrown here.
        this((AgentRecompiler)Recompiler.getRecompiler(), loader);
    }

    public AgentClassLoaderBackend(AgentRecompiler recompiler, ClassLoader loader)
    {
        this.recompiler = recompiler;
        this.loader = loader;
    }

    ClassLoader getClassLoader()
    {
        return loader;
    }

    public Recompiler getRecompiler()
    {
        return recompiler;
    }

    public String isDisallowedClass(String className)
    {
        return null;
    }


    public Class<?> defineProcessedGuestClass(String className, byte[] code,
                                              int offset, int length, MemberInfo info) throws ClassFormatError
    {
        
        BuiltInSelfTest.RECOMPILER.failIfEnabled("not done yet");
        throw new UnsupportedOperationException();
        
    }

    public Class loadClass(String name) throws ClassNotFoundException
    {
        // Always asks for resolution, because it passes resolve = true.
        return loadGuestClass(name, true);
    }

    public Class<?> loadGuestClass(String name, boolean resolve) throws ClassNotFoundException
    {
        // With a null loader, Class.forName searches the bootstrap loader.
        return Class.forName(name, resolve, loader);
    }

    public Class findLoadedGuestClass(String name)
    {
        // A null loader gives null without any lookup, and the shared MethodAccess is not created.
        if(loader == null)
            return null;

        if(findLoadedClass == null)
        {
            findLoadedClass = new MethodAccess<Class>(
                    "java/lang/ClassLoader.findLoadedClass(Ljava/lang/String;)Ljava/lang/Class;");
        }

        return (Class)findLoadedClass.invoke(loader, name);
    }

}
