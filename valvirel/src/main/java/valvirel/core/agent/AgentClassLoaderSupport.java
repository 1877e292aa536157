/*
 * Converts between ClassLoader and ClassLoaderReference for the agent and answers the loader
 * queries of ClassLoaderSupport. A loader that already implements ClassLoaderReference is used as
 * it is, and any other is wrapped in a new AgentClassLoaderBackend, which asClassLoaderImpl
 * unwraps again. Application loaders are found by walking the parent chain. Resource lookups fall
 * back to the system resources when no ClassLoader can be recovered.
 */
package valvirel.core.agent;

import java.io.IOException;
import java.io.InputStream;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.ClassLoaderReference;
import valvirel.core.env.ClassLoaderSupport;
import valvirel.core.env.ValvirelClassLoader;
import valvirel.core.utils.ClassLoaderUtils;

final class AgentClassLoaderSupport extends ClassLoaderSupport
{
    @Override
    protected ClassLoaderReference asClassLoaderReferenceImpl(ClassLoader classLoader)
    {
        if(classLoader instanceof ClassLoaderReference)
        {
            return (ClassLoaderReference)classLoader;
        }

        // A new wrapper is built on each call, so two calls for the same loader give distinct
        // objects.
        return new AgentClassLoaderBackend(classLoader);
    }

    @Override
    protected ClassLoader asClassLoaderImpl(ClassLoaderReference classLoader)
    {
        if(classLoader instanceof ClassLoader)
        {
            return (ClassLoader)classLoader;
        }

        if(classLoader instanceof AgentClassLoaderBackend)
        {
            return ((AgentClassLoaderBackend)classLoader).getClassLoader();
        }

        // If this call returns, the result is null, and getResourceAsStreamImpl then reads from
        // the system resources.
        BuiltInSelfTest.ENVIRONMENT.failIfEnabled("Unknown ClassLoaderReference '"+classLoader+"'");
        return null;
    }

    @Override
    protected boolean isApplicationLoaderImpl(ClassLoader classLoader)
    {
        // super.getClass() is the runtime class, AgentClassLoaderSupport, so this is the loader
        // that loaded this class.
        ClassLoader valvirelLoader = super.getClass().getClassLoader();

        ClassLoader temp = classLoader;
        // Example: a loader whose parent is the agent's loader gives false, and a chain that
        // reaches null without meeting either kind gives true. A null argument skips the loop and
        // gives true.
        while(temp != null)
        {
            // a loader delegating to the agent's own loader is not an application loader
            if(temp == valvirelLoader || temp instanceof ValvirelClassLoader)
            {
                return false;
            }

            temp = temp.getParent();
        }

        return true;
    }

    @Override
    protected boolean isKernelClassImpl(Class clazz)
    {
        return false;
    }

    @Override
    protected ClassLoader getPlatformLoaderImpl()
    {
        return ClassLoaderUtils.getExtOrPlatformLoader();
    }

    @Override
    protected InputStream getResourceAsStreamImpl(
            ClassLoaderReference classLoader, String resourceName)
            throws IOException
    {
        final ClassLoader cl = asClassLoaderImpl(classLoader);
        if(cl == null)
            return ClassLoader.getSystemResourceAsStream(resourceName);
        else
            return cl.getResourceAsStream(resourceName);
    }
}
