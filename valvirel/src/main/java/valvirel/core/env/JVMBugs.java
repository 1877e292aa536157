package valvirel.core.env;

import java.lang.instrument.Instrumentation;

import valvirel.core.recompiler.OSInfo;

/**
 * Defects of the host JVM that the agent must refuse or work around.
 */
public final class JVMBugs {

    private JVMBugs() {
    }

    /**
     * @return true if the JVM has a defect the agent cannot run with. None is known for the JVMs
     *         the agent accepts (HotSpot and OpenJDK 5 to 17).
     */
    public static boolean hasFatalBugs() {
        // This always returns false, so a caller that refuses to start on fatal bugs always goes
        // on.
        return false;
    }

    /**
     * Applies the workarounds before any class is transformed: the OS detection, which falls back
     * to {@link #getOsName()} on JVMs whose OperatingSystemMXBean fails, runs now rather than from
     * a hook.
     */
    public static void applyWorkarounds(Instrumentation inst) {
        // Called only for its side effect of detecting the OS early. The result is dropped and
        // inst is not used.
        OSInfo.getHostInfo();
    }

    /**
     * @return the OS name from the system properties, for JVMs whose OperatingSystemMXBean fails
     */
    public static String getOsName() {
        return System.getProperty("os.name");
    }
}
