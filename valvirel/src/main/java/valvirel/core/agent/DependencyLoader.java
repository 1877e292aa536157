package valvirel.core.agent;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.env.ProGuardNames;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.utils.PathNormalizer;

/**
 * Loads the agent's classes in advance, before the recompiler starts, so that their loading is
 * never intercepted by it. The classes are listed from core.jar: its root and the folder of this
 * Java version; the trampolines are left out (they belong to the bootstrap loader).
 */
final class DependencyLoader {

    private static final LogCategory LOG_CATEGORY = LogCategory.JAVA_AGENT;

    private static final String JAVA9_PLUS_DIRECTORY = "Java9plus/";
    private static final String JAVA8_MINUS_DIRECTORY = "Java8minus/";
    private static final String CLASS_SUFFIX = ".class";

    /**
     * Read and written only inside the synchronized methods.
     */
    private static final List<String> CLASS_NAMES = new ArrayList<String>();

    private DependencyLoader() {
    }

    /**
     * Lists the classes of the agent's jar.
     */
    static synchronized void init(String coreJarFileName) {
        // Clearing first means that calling init again replaces the list instead of appending to
        // it.
        CLASS_NAMES.clear();
        try {
            final boolean java9Plus = JREInfo.getHostInfo().isJava9Plus();
            final String versionDirectory = java9Plus ? JAVA9_PLUS_DIRECTORY : JAVA8_MINUS_DIRECTORY;
            final String otherDirectory = java9Plus ? JAVA8_MINUS_DIRECTORY : JAVA9_PLUS_DIRECTORY;
            // Any failure here is reported through the self-test, and the list keeps whatever was
            // added before the failure.
            final JarFile jar = new JarFile(new File(PathNormalizer.normalize(Flag.getValue("oceanic.OceanicHome")), coreJarFileName));
            try {
                for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                    String name = entries.nextElement().getName();
                    // Entries under the other version's folder are skipped. Entries under this
                    // version's folder lose the prefix, so on Java 9+ "Java9plus/a/B.class" is
                    // listed as "a.B", just like a root entry.
                    if (name.startsWith(otherDirectory)) {
                        continue;
                    }
                    if (name.startsWith(versionDirectory)) {
                        name = name.substring(versionDirectory.length());
                    }
                    addClass(name);
                }
            } finally {
                jar.close();
            }
        } catch (Exception e) {
            BuiltInSelfTest.ENVIRONMENT.fail(e);
        }
    }

    private static void addClass(String entryName) {
        if (!entryName.endsWith(CLASS_SUFFIX) || entryName.endsWith("module-info.class")
                || entryName.startsWith("META-INF/")) {
            return;
        }
        // For example, "a/b/C.class" becomes "a.b.C".
        final String className = entryName.substring(0, entryName.length() - CLASS_SUFFIX.length()).replace('/', '.');
        if (className.startsWith(ProGuardNames.VALVIREL_CORE_TRAMPOLINES_PACKAGE)) {
            return;
        }
        CLASS_NAMES.add(className);
    }

    /**
     * Loads, without initializing them, the listed classes whose name starts with the prefix.
     *
     * @param packagePrefix a dotted package name ending with '.'
     */
    static synchronized void loadRecursive(String packagePrefix) {
        // Classes are loaded through the agent's own loader, the one that defined
        // AgentEnvironment.
        final ClassLoader loader = AgentEnvironment.class.getClassLoader();
        int count = 0;
        for (String className : CLASS_NAMES) {
            if (className.startsWith(packagePrefix)) {
                try {
                    // Passing false means static initializers do not run here; they run at first
                    // real use.
                    Class.forName(className, false, loader);
                    count++;
                } catch (ClassNotFoundException | LinkageError e) {
                    // a class whose dependencies are absent (optional APIs) loads when it is used
                    VMLog.debug(LOG_CATEGORY, "not preloaded: " + className + " (" + e + ")");
                }
            }
        }
        // The count covers only classes that loaded, not those that failed.
        VMLog.debug(LOG_CATEGORY, count + " classes preloaded from " + packagePrefix);
    }
}
