package valvirel.core.env;

import java.lang.instrument.Instrumentation;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import valvirel.core.Messages;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.config.UserOptions;
import valvirel.core.config.VMLog;
import valvirel.core.recompiler.JREInfo;

/**
 * Finds the Java compiler that compiles the code of patch rules. The agent compiler (javac found
 * through the agent's own loader, which prefers the compiler classes of core.jar) is used unless
 * oceanic.UseSystemCompiler asks for the system compiler of the JDK; each falls back to the other.
 */
public final class JavacCompilerLoader {

    private static final LogCategory LOG_CATEGORY = LogCategory.ENVIRONMENT;

    private static final String JAVAC_TOOL = "com.sun.tools.javac.api.JavacTool";

    /**
     * Both fields are written only by loadJavaCompiler under the class lock and read through the
     * synchronized getters.
     */
    private static JavaCompiler javaCompiler;
    private static boolean usingSystemCompiler;

    private JavacCompilerLoader() {
    }

    public static synchronized void loadJavaCompiler(Instrumentation inst) {
        // The system compiler is tried first only when the flag is set. If it is absent, a warning
        // is logged and the agent path below runs.
        if (Flag.getBoolean(UserOptions.USE_SYSTEM_COMPILER)) {
            javaCompiler = getSystemCompiler();
            if (javaCompiler != null) {
                usingSystemCompiler = true;
                ConsoleLogger.config(Messages.COMPILER_RECOMENDATION);
                return;
            }
            ConsoleLogger.warning(Messages.SYSTEM_COMPILER_NOT_FOUND);
        }

        javaCompiler = getAgentCompiler();
        usingSystemCompiler = false;
        // When both are missing, javaCompiler stays null and usingSystemCompiler false, so
        // getJavaCompiler returns null.
        if (javaCompiler == null) {
            // no javac among the agent's classes: the JDK's own
            javaCompiler = getSystemCompiler();
            usingSystemCompiler = javaCompiler != null;
            if (usingSystemCompiler) {
                // Logged only to the VM log, unlike the console message used when the flag chose
                // the system compiler.
                VMLog.info(LOG_CATEGORY, Messages.COMPILER_RECOMENDATION);
            } else {
                ConsoleLogger.warning(Messages.ERROR_INITIALIZING_COMPILER);
            }
        }
    }

    private static JavaCompiler getAgentCompiler() {
        try {
            // Any failure to load, link or create the tool, LinkageError included, means fall
            // back. That is why Throwable is caught.
            final Class<?> tool = Class.forName(JAVAC_TOOL, true, JavacCompilerLoader.class.getClassLoader());
            return (JavaCompiler) tool.getMethod("create").invoke(null);
        } catch (Throwable t) {
            VMLog.debug(LOG_CATEGORY, "agent compiler not available: " + t);
            return null;
        }
    }

    private static JavaCompiler getSystemCompiler() {
        try {
            // Returns null on a JRE that has no compiler; anything it throws is caught as well.
            return ToolProvider.getSystemJavaCompiler();
        } catch (Throwable t) {
            VMLog.debug(LOG_CATEGORY, "system compiler not available: " + t);
            return null;
        }
    }

    /**
     * @return the compiler, or null if none could be found
     */
    public static synchronized JavaCompiler getJavaCompiler() {
        return javaCompiler;
    }

    public static synchronized boolean isUsingSystemCompiler() {
        return usingSystemCompiler;
    }

    /**
     * @return the -source and -target version for the agent compiler: the host's Java version
     */
    public static String getSourceAndTargetVersion() {
        final JREInfo host = JREInfo.getHostInfo();
        // Runtime.version() exists only from Java 9 on. On 17 this gives "17", and on Java 8 the
        // property gives "1.8".
        return host.isJava9Plus() ? String.valueOf(Runtime.version().feature())
                : System.getProperty("java.specification.version");
    }
}
