package valvirel.core.agent;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import valvirel.core.config.Flag;
import valvirel.core.config.UserOptions;
import valvirel.core.utils.PathNormalizer;

/**
 * Hides the agent's own jars (the -javaagent jar and core.jar) from the class paths the
 * application can list: the java.class.path property, and the URLs of URLClassLoaders through
 * {@link GetURLsTrampolineImpl}. The loaders themselves are left alone, so the agent's classes
 * stay loadable (obnonex.safezone.Logger from the system loader among them).
 */
final class ClassPathSanitizer {

    private static final String AGENT_JAR_RESOURCE = "obnonex/safezone/Logger.class";
    private static final String CORE_JAR_FILENAME = "core.jar";

    // canonical paths of the hidden jars
    private static volatile Set<String> hiddenPaths = Collections.emptySet();

    private ClassPathSanitizer() {
    }

    /**
     * When the HIDE_OBNONEX_CLASS_PATH flag is off, nothing is hidden. hiddenPaths then stays
     * empty and strip() returns every array unchanged.
     */
    static void stripObnonexFromClassPaths() {
        if (!Flag.getBoolean(UserOptions.HIDE_OBNONEX_CLASS_PATH)) {
            return;
        }
        final Set<String> hidden = new HashSet<String>();
        final File agentJar = getAgentJar();
        if (agentJar != null) {
            addCanonicalPath(hidden, agentJar);
        }
        final String home = Flag.getValue("oceanic.OceanicHome");
        if (home != null) {
            addCanonicalPath(hidden, new File(PathNormalizer.normalize(home), CORE_JAR_FILENAME));
        }
        // The set is filled locally and then published in a single volatile write. strip()
        // therefore never sees a half-built set.
        hiddenPaths = hidden;

        final String classPath = System.getProperty("java.class.path");
        if (classPath != null) {
            final StringBuilder stripped = new StringBuilder(classPath.length());
            // Empty entries, such as those from "a::b" or a trailing separator, are dropped.
            // Separators are put back only between kept entries, so on Unix
            // "x.jar:agent.jar:y.jar" becomes "x.jar:y.jar".
            for (String entry : classPath.split(File.pathSeparator)) {
                if (entry.length() == 0 || isHidden(new File(entry))) {
                    continue;
                }
                if (stripped.length() > 0) {
                    stripped.append(File.pathSeparatorChar);
                }
                stripped.append(entry);
            }
            System.setProperty("java.class.path", stripped.toString());
        }
    }

    /**
     * @return the URLs without those of the agent's jars
     */
    static URL[] strip(URL[] urls) {
        // Before stripObnonexFromClassPaths() has run, or while it is switched off, the caller
        // gets back its own array.
        if (urls == null || hiddenPaths.isEmpty()) {
            return urls;
        }
        // The list is only created at the first hidden URL, by copying the URLs before it. If no
        // URL is hidden, the same array is returned, not a copy.
        List<URL> result = null;
        for (int i = 0; i < urls.length; i++) {
            if (isHidden(urls[i])) {
                if (result == null) {
                    result = new ArrayList<URL>(urls.length);
                    for (int j = 0; j < i; j++) {
                        result.add(urls[j]);
                    }
                }
            } else if (result != null) {
                result.add(urls[i]);
            }
        }
        return result == null ? urls : result.toArray(new URL[result.size()]);
    }

    private static boolean isHidden(URL url) {
        // Only file: URLs can name a local jar, so URLs of any other protocol are never hidden.
        if (url == null || !"file".equals(url.getProtocol())) {
            return false;
        }
        try {
            return isHidden(new File(url.toURI()));
        } catch (URISyntaxException | IllegalArgumentException e) {
            return false;
        }
    }

    private static boolean isHidden(File file) {
        try {
            // Matching is done on canonical paths, so symlinked or ".."-style spellings of a
            // hidden jar still match. A path that cannot be resolved counts as visible.
            return hiddenPaths.contains(file.getCanonicalPath());
        } catch (IOException e) {
            return false;
        }
    }

    private static void addCanonicalPath(Set<String> paths, File file) {
        try {
            paths.add(file.getCanonicalPath());
        } catch (IOException e) {
            // The absolute path is a fallback and only matches an entry whose canonical path is
            // that same string.
            paths.add(file.getAbsolutePath());
        }
    }

    /**
     * @return the -javaagent jar, found through the launcher's classes on the system class path
     */
    private static File getAgentJar() {
        final URL url = ClassLoader.getSystemResource(AGENT_JAR_RESOURCE);
        if (url == null || !"jar".equals(url.getProtocol())) {
            return null;
        }
        // For "jar:file:/x/a.jar!/obnonex/safezone/Logger.class" the path is
        // "file:/x/a.jar!/obnonex/...". The part before "!/" is the jar's own file URL.
        final String path = url.getPath();
        final int separator = path.indexOf("!/");
        if (separator < 0) {
            return null;
        }
        try {
            return new File(new URL(path.substring(0, separator)).toURI());
        } catch (IOException | URISyntaxException | IllegalArgumentException e) {
            return null;
        }
    }
}
