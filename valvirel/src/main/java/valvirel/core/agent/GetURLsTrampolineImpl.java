package valvirel.core.agent;

import java.net.URL;
import java.net.URLClassLoader;

import valvirel.core.env.Environment;
import valvirel.core.trampolines.GetURLsTrampoline;

/**
 * Implementation of GetURLsTrampoline: the application does not see the agent's jars among the
 * URLs of its URLClassLoaders. The agent's own loaders get their URLs unchanged.
 */
public final class GetURLsTrampolineImpl extends GetURLsTrampoline {

    @Override
    protected URL[] getURLsImpl(URLClassLoader classLoader, URL[] theURLs) {
        // The agent's own loaders need their real URLs. Only other loaders get the filtered list.
        if (Environment.getEnvironment().isObnonexLoader(classLoader)) {
            return theURLs;
        }
        return ClassPathSanitizer.strip(theURLs);
    }
}
