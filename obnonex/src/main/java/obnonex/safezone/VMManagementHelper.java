package obnonex.safezone;

import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.List;

import obnonex.Messages;

/**
 * Reads the JVM input arguments and the process id through the runtime management bean.
 */
public final class VMManagementHelper {

    private VMManagementHelper() {
    }

    /**
     * @return whether the JVM may be probed for its input arguments; property <code>ProbeJavaVM</code>,
     *         true by default
     */
    static boolean probeJavaVM() {
        return Configuration.OBNONEX_PROPERTIES.getObnonexBooleanOrTrue("ProbeJavaVM");
    }

    /**
     * @return the JVM input arguments, or none when probing is disabled or they cannot be read
     */
    static List<String> getVmArguments() {
        if (!probeJavaVM()) {
            // An empty list makes the -javaagent order check and the legacy property clearing do
            // nothing.
            return Collections.emptyList();
        }
        try {
            // Holds JVM options such as -D and -javaagent, not the main class or program
            // arguments.
            return ManagementFactory.getRuntimeMXBean().getInputArguments();
        } catch (Exception e) {
            Logger.getInstance().warning(Messages.failedToGetVMArguments(e));
            return Collections.emptyList();
        }
    }

    /**
     * Runs while {@link Configuration} initializes, so failures are reported on the error stream instead of
     * through the {@link Logger}.
     *
     * @return the process id, or "-1" when it cannot be found
     */
    public static String getPID() {
        try {
            // The runtime name reads "<pid>@<host name>".
            final String name = ManagementFactory.getRuntimeMXBean().getName();
            // With no '@', indexOf returns -1 and substring throws; that is caught below and
            // yields "-1".
            return name.substring(0, name.indexOf('@'));
        } catch (Exception e) {
            Configuration.getSystemErr().println(Messages.OBNONEX_WARNING_PREFIX + Messages.warnFailedToGetPid(e));
            return "-1";
        }
    }
}
