package obnonex.safezone;

import java.io.File;

import obnonex.utils.FilePathUtils;

/**
 * Host VM specific support for running the application in a container (a guest Java runtime under
 * <code>ContainerHome</code>): makes the {@link obnonex.Container} the system class loader and translates the
 * host command line into the guest command line.
 */
abstract class UpgradeVMBootSupport {

    static final Logger logger = Logger.getInstance();

    /**
     * Set once by getVM and reused. A failed detection leaves it null, so the next call probes
     * again.
     */
    private static UpgradeVMBootSupport vm;

    /**
     * @return the support for this host VM, the most specific one first
     */
    static UpgradeVMBootSupport getVM() {
        if (vm == null) {
            // Each isSupported must return false rather than throw on a VM it does not handle, or
            // the candidates after it are never tried.
            for (final UpgradeVMBootSupport candidate : new UpgradeVMBootSupport[]{
                    new HotSpotBootSupport(), new J9BootSupport(), new OpenJDKBootSupport()}) {
                if (candidate.isSupported()) {
                    vm = candidate;
                    break;
                }
            }
            if (vm == null) {
                throw new UnsupportedOperationException("Unsupported Java VM \"" + System.getProperty("java.vm.name") + "\"");
            }
        }
        return vm;
    }

    /**
     * Installs the container as system class loader; in legacy launch mode the host then drops the
     * properties meant for the guest.
     */
    void boot() throws Exception {
        // The loader is replaced before any property is cleared; if this throws, host properties
        // stay untouched.
        attemptResetSystemClassLoader();
        if (Loader.LAUNCH_MODE == LaunchMode.LEGACY) {
            resetHostPropertiesForLegacyLaunch();
        }
    }

    /**
     * @param patterns property names, or name prefixes ending in ".*" such as "java.util.logging.*"
     */
    static boolean matchProperty(final String key, final String[] patterns) {
        for (final String pattern : patterns) {
            // "java.util.logging.*" becomes the prefix "java.util.logging.", so the bare key
            // "java.util.logging" does not match; only the trailing '*' is stripped.
            if (pattern.endsWith("*") ? key.startsWith(pattern.substring(0, pattern.length() - 1)) : key.equals(pattern)) {
                return true;
            }
        }
        return false;
    }

    abstract boolean isSupported();

    abstract boolean isGuestOnlyPropertyForLegacyLaunch(String propertyName);

    abstract boolean isHostOnlyPropertyForLegacyLaunch(String propertyName);

    abstract boolean isUnsupportedHostPropertyForLegacyLaunch(String propertyName);

    abstract ClassLoader getExtDirsClassLoader();

    abstract void attemptResetSystemClassLoader() throws Exception;

    /**
     * In legacy launch mode the <code>-D</code> options of the command line go to the guest; those meant for
     * the guest only are cleared from the host.
     */
    void resetHostPropertiesForLegacyLaunch() {
        for (final String argument : VMManagementHelper.getVmArguments()) {
            // Arguments that Configuration.isObnonexInputArgument accepts are never cleared from
            // the host.
            if (!argument.startsWith("-D") || Configuration.isObnonexInputArgument(argument)) {
                continue;
            }
            final String key = getPropertyKey(argument);
            if (isGuestOnlyPropertyForLegacyLaunch(key) && !isHostOnlyPropertyForLegacyLaunch(key)) {
                // Clears only the host copy; exportLegacyLaunchModeCommandArgument still gives the
                // option to the guest.
                System.clearProperty(key);
            }
        }
    }

    private static String getPropertyKey(final String argument) {
        final int equals = argument.indexOf('=');
        // "-Dkey=value" yields "key", "-Dflag" yields "flag", and "-D=x" yields an empty key.
        return argument.substring("-D".length(), equals < 0 ? argument.length() : equals);
    }

    /**
     * @param argument a host command line option, e.g. "-Dkey=value"
     * @return the option for the guest command line, or <code>null</code> if the guest must not get it
     */
    String exportLegacyLaunchModeCommandArgument(final String argument) {
        if (!argument.startsWith("-D")) {
            // Options other than -D, such as -Xmx512m, pass through unchanged.
            return argument;
        }
        final String key = getPropertyKey(argument);
        if (isHostOnlyPropertyForLegacyLaunch(key) || isUnsupportedHostPropertyForLegacyLaunch(key)) {
            return null;
        }
        final int equals = argument.indexOf('=');
        if (equals >= 0 && Configuration.isAbsolutePathProperty(argument)) {
            // Only the value is rewritten: "-Dp=<host home>/lib" keeps "-Dp=" and gets the guest
            // path after it.
            return argument.substring(0, equals + 1) + getPatchAllHostJavaPathsToGuestJavaPaths(argument.substring(equals + 1));
        }
        return argument;
    }

    /**
     * @param pathList paths separated by {@link File#pathSeparator}
     * @return the list with each path into the host Java home replaced by the guest one
     */
    String getPatchAllHostJavaPathsToGuestJavaPaths(final String pathList) {
        final StringBuilder guestPaths = new StringBuilder();
        // split drops trailing empty entries, so a trailing separator is lost; an empty list
        // yields one empty entry, which is kept as is.
        for (final String path : pathList.split(File.pathSeparator)) {
            if (guestPaths.length() > 0) {
                guestPaths.append(File.pathSeparator);
            }
            final String guestPath = getPatchedHostJavaPathToGuestJavaPath(path);
            guestPaths.append(guestPath != null ? guestPath : path);
        }
        return guestPaths.toString();
    }

    /**
     * @return the path in the guest Java home that stands for a path in the host Java home, or <code>null</code>
     *         if the path is not in the host Java home or the container home holds no Java runtime
     */
    static String getPatchedHostJavaPathToGuestJavaPath(final String path) {
        final String containerHome = Configuration.getContainerHome();
        if (containerHome == null || path.isEmpty()) {
            return null;
        }
        final String guestJavaHome;
        if (Configuration.isJREHome(containerHome)) {
            guestJavaHome = containerHome;
        } else if (Configuration.isJDKHome(containerHome)) {
            // the runtime of a JDK is its jre folder
            guestJavaHome = new File(containerHome, "jre").getPath();
        } else {
            return null;
        }

        final String hostJavaHome = Configuration.getJavaHome();
        final String hostPath = FilePathUtils.normalize(path);
        // The separator check keeps "/jdk-other" from matching a host home of "/jdk". hostJavaHome
        // must be in the form normalize produces, or nothing matches.
        if (!hostPath.equals(hostJavaHome) && !hostPath.startsWith(hostJavaHome + File.separator)) {
            return null;
        }
        // With host home "/h/jre" and guest home "/g/jre", "/h/jre/lib/x.jar" becomes
        // "/g/jre/lib/x.jar".
        return FilePathUtils.normalize(guestJavaHome) + hostPath.substring(hostJavaHome.length());
    }
}
