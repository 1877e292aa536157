/*
 * Boot support for OpenJDK, reporting support only when both the runtime name and the VM name
 * identify OpenJDK. It finds the fallback loader Loader uses for classes and resources, and
 * classifies properties for the legacy launch. It also replaces the system class loader with a new
 * Container, after checking the current loader, the java.system.class.loader property and the
 * first -javaagent argument.
 */
package obnonex.safezone;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLClassLoader;

import obnonex.Container;
import obnonex.utils.FilePathUtils;
import obnonex.utils.ReflectUtils;

class OpenJDKBootSupport extends UpgradeVMBootSupport {

  static final String JAVA_AGENT_FLAG = "-javaagent:";
  /**
   * The app loader's class name differs between Java 8 and later; it is used to check both the
   * live loader and the java.system.class.loader property.
   */
  static final String SUN_SYSTEM_CLASS_LOADER_CLASS_NAME = Configuration.IS_HOST_JAVA_8_MINUS ? "sun.misc.Launcher$AppClassLoader" : "jdk.internal.loader.ClassLoaders$AppClassLoader";
  /**
   * Cached lazily; it stays null when both lookups fail, so each getExtDirsClassLoader call then
   * retries.
   */
  private static ClassLoader EXT_DIRS_CLASSLOADER;

  private static void configureExtDirsClassLoader() {
    ClassLoader extDirsClassLoader = null;
    try {
      // On Java 9 and later this is the application loader itself; on Java 8 the fallback takes
      // the parent of the launcher's loader, the extension loader.
      extDirsClassLoader = (ClassLoader) ReflectUtils.invokeStaticMethod("jdk.internal.loader.ClassLoaders", "appClassLoader", ReflectUtils.NO_ARGUMENT_TYPES);
    } catch (Exception ce) {
      try {
        Object launcher = ReflectUtils.invokeStaticMethod("sun.misc.Launcher", "getLauncher", ReflectUtils.NO_ARGUMENT_TYPES);
        ClassLoader javaAppClassLoader = (ClassLoader) ReflectUtils.invokeMethod(launcher.getClass(), launcher, "getClassLoader", ReflectUtils.NO_ARGUMENT_TYPES);
        extDirsClassLoader = (ClassLoader) ReflectUtils.invokeMethod(ClassLoader.class, javaAppClassLoader, "getParent", ReflectUtils.NO_ARGUMENT_TYPES);
      } catch (Exception e) {
        // Only the first failure's message is logged.
        logger.severe("Failure while initializing UpgradeVMBootSupport " + ce.getMessage());
      }
    }
    EXT_DIRS_CLASSLOADER = extDirsClassLoader;
  }

  private static String[] REQUIRED_HOST_PROPS_FOR_LEGACY_LAUNCH = new String[] {
    "user.language", "user.country", "user.region", "user.timezone",
    "file.encoding", "user.name", "user.home", "user.dir", "java.io.tmpdir",
    "java.net.preferIPv4Stack", "java.net.preferIPv6Addresses",
    "java.util.prefs.flushDelay", "java.util.prefs.syncInterval", "java.util.prefs.systemRoot", "java.util.prefs.userRoot",
    "sun.java.command", "sun.java.launcher", "sun.java.launcher.pid",
  };
  /**
   * A property is guest-only for a legacy launch unless matchProperty finds it in the list above,
   * for example user.dir is not guest-only while a name absent from the list is.
   */
  @Override
  boolean isGuestOnlyPropertyForLegacyLaunch(String propertyName) {
    // True if the property is not in the required list.
    return !matchProperty(propertyName, REQUIRED_HOST_PROPS_FOR_LEGACY_LAUNCH);
  }

  /**
   * No property is host-only on this runtime.
   */
  @Override
  boolean isHostOnlyPropertyForLegacyLaunch(String propertyName) {
    return false;
  }

  // Host properties not supported in legacy launch mode.
  private static String[] DENIED_HOST_PROPS_FOR_LEGACY_LAUNCH = new String[]{
    "java.util.logging.*",
  };
  /**
   * Denied names are checked with matchProperty against the patterns above.
   */
  @Override
  boolean isUnsupportedHostPropertyForLegacyLaunch(final String propertyName) {
    return matchProperty(propertyName, DENIED_HOST_PROPS_FOR_LEGACY_LAUNCH);
  }

  @Override
  boolean isSupported() {
    // Both must match: the runtime name exactly and the VM name by prefix.
    String javaVmRuntimeName = System.getProperty("java.runtime.name");
    String javaVmName        = System.getProperty("java.vm.name");
    return javaVmRuntimeName.equals("OpenJDK Runtime Environment")
           && javaVmName.startsWith("OpenJDK");
  }

  @Override
  void resetHostPropertiesForLegacyLaunch() {
    super.resetHostPropertiesForLegacyLaunch();

    // Point java.ext.dirs at java.home/lib/ext when that directory exists.
    final String extDir = System.getProperty("java.home") + File.separator + "lib" + File.separator + "ext";
    // Example: java.home /j gives /j/lib/ext joined with the platform separator; java.ext.dirs
    // changes only if that directory exists, otherwise it is left as is.
    String actualExtDir = FilePathUtils.normalize(extDir);
    File file = new File(actualExtDir);
    if (file.exists() && file.isDirectory()) {
      System.setProperty("java.ext.dirs", actualExtDir);
    }
  }

  @Override
  ClassLoader getExtDirsClassLoader() {
    if (EXT_DIRS_CLASSLOADER == null) {
      configureExtDirsClassLoader();
    }
    return EXT_DIRS_CLASSLOADER;
  }

  /**
   * Checks come first: the current system loader, its configuring property, then the first
   * -javaagent argument. Only then is a Container created with the old system loader as parent,
   * written into ClassLoader's private field and read back.
   */
  @Override
  void attemptResetSystemClassLoader() throws Exception {

    ClassLoader loader;

    // confirm preconditions for performing makeSystemClassLoader
    if ((loader = ClassLoader.getSystemClassLoader()) != null) {

      Class loadClazz = loader.getClass();

      // A loader that is not a URLClassLoader, not the expected app loader class, or not defined
      // by the bootstrap loader is refused on Java 8 and earlier and accepted on later versions.
      if (   !(loader instanceof URLClassLoader)
          || !loadClazz.getName().equals(SUN_SYSTEM_CLASS_LOADER_CLASS_NAME)
          || loadClazz.getClassLoader() != null
         ) {
        // Only Java 8 and earlier require the expected application class loader
        if (Configuration.IS_HOST_JAVA_8_MINUS) {
          throw new UnsupportedOperationException("Incompatible system class loader '" + loadClazz.getName() + "'");
        }
      }

      final String sclProperty = System.getProperty("java.system.class.loader");
      // The java.system.class.loader property, when set, must name the standard app loader
      // exactly; when it is unset the check passes.
      if (sclProperty != null && !SUN_SYSTEM_CLASS_LOADER_CLASS_NAME.equals(sclProperty)) {
        throw new UnsupportedOperationException("Incompatible system class loader property '" + sclProperty + "'");
      }

    }

    // Only the first -javaagent argument is checked; null entries are skipped, and when no such
    // argument exists the check passes.
    for (String arg : VMManagementHelper.getVmArguments()) {
      if (arg == null) {
        continue;
      }
      if (arg.startsWith(JAVA_AGENT_FLAG)) {

        // Options after the first '=' are cut off: for "-javaagent:/a/agent.jar=x" start is 11,
        // the '=' is at 23, and the path is "/a/agent.jar".
        int indexEqualSign = arg.indexOf('=');
        final int length, start = JAVA_AGENT_FLAG.length();
        if (indexEqualSign >= 0) {
          length = indexEqualSign;
        } else {
          length = arg.length();
        }

        String agentLocation = FilePathUtils.normalize(arg.substring(start, length));
        String expectedPath = Configuration.OBNONEX_PROPERTIES.getObnonexProperty("OceanicAgent");
        // The argument is normalized and compared as a File with the configured OceanicAgent path,
        // so the first agent must be that file.
        if (!new File(agentLocation).equals(new File(expectedPath))) {
          throw new IllegalArgumentException("\"aams.jar\" must be the first Java Agent in the JVM command line.");
        }

        // First java agent must be OceanicAgent
        break;
      }
    }

    // Create a new Container.
    Container sclInstance = new Container(loader);
    // The field is static, so the receiver is null; the Container constructor has already run its
    // own checks before this write.
    getSystemClassLoaderField().set(null, sclInstance);

    // verify ClassLoader.getSystemClassLoader has correctly initialized the Container.
    if (ClassLoader.getSystemClassLoader() != sclInstance) {
      throw new IllegalStateException("system class loader initialization failed");
    }
  }

  /**
   * Reads ClassLoader's private scl field; on module-aware runtimes setAccessible on a java.lang
   * field throws unless java.lang is opened to this code.
   */
  Field getSystemClassLoaderField() throws NoSuchFieldException {
    // Retrieve Private static system class loader field, "scl"
    Field fldSystemClassLoader = ClassLoader.class.getDeclaredField("scl");
    fldSystemClassLoader.setAccessible(true);
    return fldSystemClassLoader;
  }
}
