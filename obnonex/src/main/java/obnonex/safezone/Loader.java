/*
 * Boots the agent through a one-way state machine that every static and instance path here shares.
 * premain resolves the product and then takes one of two paths. For most products it builds an
 * isolated loader over core.jar and calls the core startAgent method. For the enterprise product
 * it only keeps the Instrumentation until startJVCMain runs. A Container instance, the only
 * subclass that may be constructed, checks the -javaagent argument and serves class and resource
 * lookups from proxy classes, a reflectively built host class path and the ext-dirs loader.
 * Failures caught after the first state change halt the VM through bootError.
 */
package obnonex.safezone;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Map;
import java.util.jar.JarFile;

import obnonex.Container;
import obnonex.Messages;
import obnonex.Product;
import obnonex.controller.ControllerException;
import obnonex.controller.ControllerInitializer;
import obnonex.utils.Flag;
import obnonex.utils.ReflectUtils;

public abstract class Loader extends URLClassLoader {
  private static Product product;
  private static Instrumentation instrumentAPI;
  private static Object hostJarResources;
  /**
   * Filled lazily on the first loadClass call from Configuration.loadProxyClasses, then reused for
   * every lookup by name.
   */
  private Map<String, Class<?>> proxyClasses;

  public Loader(ClassLoader parent) throws Exception {
    super(new URL[0], parent);
    // Only Container itself may be constructed; any other concrete subclass fails here before the
    // boot state is touched.
    if (getClass() != Container.class) {
      throw new UnsupportedOperationException("Illegal subclass");
    }
    // INITIALIZE.set() succeeds only while the state is still UNBOOTED, so a second construction,
    // or one after premain has moved the state on, throws here outside the try and is not routed
    // through bootError.
    if (!BootSequence.INITIALIZE.set()) {
      throw new UnsupportedOperationException("Already loaded");
    }
    try {
      Thread thread = Thread.currentThread();
      // The new loader becomes the context loader of the constructing thread; the read-back halts
      // the boot if the change did not take.
      thread.setContextClassLoader(this);
      if (thread.getContextClassLoader() != this) {
        throw new IllegalStateException("Could not initialize context class loader");
      }
      String path = Configuration.OBNONEX_PROPERTIES.getObnonexProperty("OceanicAgent");
      if (path == null) {
        throw new UnsupportedOperationException("aams.jar file cannot be found. Please load AAMS with \"-javaagent:aams.jar\".");
      }
      // Construction returns normally only if some -javaagent argument resolves to the same File
      // as the OceanicAgent property; File.equals compares path strings, so a relative and an
      // absolute spelling of one file do not match.
      for (String argument : VMManagementHelper.getVmArguments()) {
        if (!argument.startsWith("-javaagent:")) {
          continue;
        }
        String current = Configuration.getJavaAgentPath(argument);
        if (current != null && new File(current).equals(new File(path))) {
          return;
        }
      }
      throw new UnsupportedOperationException("AAMS must load from aams.jar using \"-javaagent:\" option");
    } catch (Throwable throwable) {
      // The state is INITIALIZE by now, so bootError logs once and halts the VM here.
      bootError(throwable);
    }
  }

  @Override
  public final Class<?> loadClass(String name) throws ClassNotFoundException {
    return loadClass(name, false);
  }

  @Override
  public final Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
    // Asking for Container returns the already loaded class, so this loader never defines a second
    // copy of itself.
    if (name.equals(Container.class.getName())) {
      return Container.class;
    }
    if (proxyClasses == null) {
      proxyClasses = Configuration.loadProxyClasses();
    }
    Class c = proxyClasses.get(name);
    if (c != null) {
      return c;
    }
    // Names absent from the proxy map go to the ext-dirs loader of the boot support; the parent
    // passed to the constructor is not consulted here.
    return UpgradeVMBootSupport.getVM()
        .getExtDirsClassLoader()
        .loadClass(name);
  }

  @Override
  public URL getResource(String name) {
    // hostJarResources stays null until startJVCMain builds it, so before that every lookup goes
    // straight to the ext-dirs loader; a reflective failure is only logged at debug level and also
    // falls through to that loader.
    if (hostJarResources != null) {
      try {
        URL url = (URL) ReflectUtils.invokeMethod(hostJarResources.getClass(), hostJarResources, "findResource", new Class[]{String.class, boolean.class}, name, false);
        if (url != null) {
          return url;
        }
      } catch (Exception e) {
        Logger.getInstance().debug("getResource() failure: " + e.getMessage());
      }
    }
    return UpgradeVMBootSupport.getVM().getExtDirsClassLoader().getResource(name);
  }

  @Override
  public Enumeration<URL> getResources(String name) throws IOException {
    if (hostJarResources != null) {
      try {
        // Same order as getResource: the host class path's findResources first, then the ext-dirs
        // loader when it returns null or the call throws.
        Enumeration enumeration = (Enumeration) ReflectUtils.invokeMethod(hostJarResources.getClass(), hostJarResources, "findResources", new Class[]{String.class, boolean.class}, name, false);
        if (enumeration != null) {
          return enumeration;
        }
      } catch (Exception e) {
        Logger.getInstance().debug("getResource() failure: " + e.getMessage());
      }
    }
    return UpgradeVMBootSupport.getVM().getExtDirsClassLoader().getResources(name);
  }

  /**
   * Runs only when a container home is configured; a boot failure goes to bootError, which halts
   * only once the state has left UNBOOTED.
   */
  protected static void bootVM() {
    if (Configuration.hasContainerHome()) {
      try {
        UpgradeVMBootSupport.getVM().boot();
      } catch (Throwable t) {
        Loader.bootError(t);
      }
    }
  }

  /**
   * Synchronized so concurrent calls run one at a time; the product must resolve from the
   * agent-environment flag or the VM halts with status 1 before either start path runs.
   */
  protected static synchronized void premain(String args, Instrumentation inst) {
    Logger logger = Logger.getInstance();
    Configuration.logBootInfo(logger);

    try {
      Configuration.OBNONEX_PROPERTIES.verifyBootProperties();
    } catch (Exception e) {
      // bootError halts only once a boot state is reached
      BootSequence.INITIALIZE.set();
      bootError(e);
    }

    String agentEnvironment = Flag.getValue("oceanic.AgentEnvironment");
    product = Product.getCurrentlyRunning(agentEnvironment);
    haltOnUnknownProduct(product, Messages.invalidAgentEnvironment(agentEnvironment));

    logger.config(Messages.startingProduct(product));

    product.initializeArmrInfo();

    // The enterprise product only records the Instrumentation here and finishes later in
    // startJVCMain; every other product starts the core right away.
    if (Product.ENTERPRISE.equals(product)) {
      premainJVC(inst);
    } else {
      startCoreMain(args, inst);
    }
  }

  /**
   * A null product means the environment flag matched nothing; the message goes to standard error
   * and halt exits without running shutdown hooks.
   */
  private static void haltOnUnknownProduct(Product product, String message) {
    if (product != null) {
      // known product
      return;
    }
    System.err.println(message);
    Runtime.getRuntime().halt(1);
  }

  private static void premainJVC(Instrumentation inst) {
    // PREMAIN.set() succeeds at most once, so a repeated call neither overwrites instrumentAPI nor
    // re-checks the command line.
    if (BootSequence.PREMAIN.set()) {
      instrumentAPI = inst;

      try {
        Configuration.verifyCommandLine();
      } catch (Throwable t) { bootError(t); }
    }
  }

  private static void logObnonexActivation() {
    final String activating = "Activating AAMS Agent, please wait.";
    Logger.getInstance().info(activating);
  }

  /**
   * Points inside core.jar at the directory for the host Java level, for example /x/core.jar on
   * Java 11 gives jar:file:/x/core.jar!/Java9plus/.
   */
  private static URL getJavaVersionSpecificURLInCoreJar(File file) throws Exception {
    final String versionDir = Configuration.IS_HOST_JAVA_8_MINUS ? "Java8minus" : "Java9plus";
    return new URL("jar:" + file.toURI().toURL().toString() + "!/" + versionDir + "/");
  }

  /**
   * Checks the home and product, then opens controller communication and builds a loader over
   * core.jar and its version directory. After checking the Java version and exporting properties,
   * it moves to BOOTED and calls the core startAgent with the Instrumentation.
   */
  private static void startCoreMain(String args, Instrumentation inst) {
    try {
      // Returns quietly when the state is already PREMAIN or later, so the core is started at most
      // once.
      if (!BootSequence.PREMAIN.set()) {
        return;
      }

      String obnonexHome = Configuration.verifyObnonexHome();
      Configuration.logHostInfo();
      logObnonexActivation();
      haltOnUnknownProduct(product, "Product configured is not one of \"Upgrade\", \"Patch\" or \"Secure\". Please verify your configuration.");
      ControllerInitializer.initializeCommunicationWithMC(product, obnonexHome, args);

      File file = new File(Configuration.OBNONEX_PROPERTIES.getObnonexProperty("OceanicHome"), "core.jar");
      URL[] urls   = { file.toURL()                                    // <== core.jar
                     , getJavaVersionSpecificURLInCoreJar(file) };     // <== core.jar/Java[8minus|9plus]/
      // The parent is the system loader's parent, so application class path classes are invisible
      // to the core; names resolve there or in the two core.jar URLs.
      URLClassLoader loader = new URLClassLoader(urls, ClassLoader.getSystemClassLoader().getParent()) {

        @Override
        public Class loadClass(String name) throws ClassNotFoundException {
          return loadClass(name, false);
        }

        // Names with these prefixes are only looked up in this loader's URLs, through findClass
        // with no parent fallback, so a copy on the parent side is never picked.
        private boolean isClassPresentInCoreJar(String name) {
          return   name.startsWith("org.objectweb.")
                || name.startsWith("org.antlr.");
        }

        private boolean isClassPresentInCompilerJar(String name) {
          return   name.startsWith("com.sun.source.")
                || name.startsWith("com.sun.tools.")
                || name.startsWith("javax.annotation.processing.")
                || name.startsWith("javax.lang.model.")
                || name.startsWith("javax.tools.");
        }

        @Override
        public Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
          // A class already loaded through this loader is returned as is, so each name maps to one
          // Class for the loader's lifetime.
          Class c = super.findLoadedClass(name);
          if (c == null) {
            if (isClassPresentInCoreJar(name)) {
              // Prefer to load the ASM class from the jar file
              // rather than from the classpath.
              c = findClass(name);
            }
            else if (isClassPresentInCompilerJar(name)) {
              // Look in this loader's jars first and fall back to the parent; with
              // UseSystemCompiler set, the parent (the system compiler) comes first.
              final boolean useSystemCompiler = Configuration.OBNONEX_PROPERTIES.getObnonexBooleanOrFalse("UseSystemCompiler");
              try {
                c = useSystemCompiler ? super.loadClass(name, resolve) : findClass(name);
              }
              catch (ClassNotFoundException cnfe) {
                // With UseSystemCompiler set, the parent and then the jars were searched already.
                if (useSystemCompiler) {
                  throw cnfe;
                }
                // The jars missed, so standard delegation runs: parent first, then this loader's
                // findClass once more.
                c = super.loadClass(name, resolve);
              }
            }
            else {
              // Every other name uses standard parent-first delegation.
              c = super.loadClass(name, resolve);
            }
          }
          if (resolve) {
            resolveClass(c);
          }
          return c;
        }

        @Override
        public Class findClass(String name) throws ClassNotFoundException {
          if (name.startsWith("valvirel.core.trampolines.")) {
            // Trampoline classes are never loaded from the jar
            throw new ClassNotFoundException(name);
          }
          return super.findClass(name);
        }

        // Resources are searched only in this loader's own URLs, never in the parent, so the core
        // sees only its own copies of any resource name.
        @Override
        public URL getResource(String name) {
          return findResource(name);
        }

        @Override
        public Enumeration<URL> getResources(String name) throws IOException {
          return findResources(name);
        }
      };

      String specification = System.getProperty("java.specification.version");
      // Java versions before 1.5 are refused unless AnyJDK is set; java.specification.version is
      // compared as a string, so "1.8", "9" and "17" all pass. The core checks the upper bound.
      if (specification.compareTo("1.5") < 0 && !Configuration.OBNONEX_PROPERTIES.getObnonexBooleanOrFalse("AnyJDK")) {
        throw new ExceptionInInitializerError("Unsupported Java version: " + specification);
      }

      // Exports the agent properties with no command-line arguments before the core class is
      // loaded.
      Configuration.OBNONEX_PROPERTIES.exportObnonexProperties(new String[0]);
      // Loading through the new loader makes the core Main and everything it references resolve
      // against core.jar; setAccessible lets a non-public startAgent be called.
      Method main = loader.loadClass("valvirel.core.Main").getDeclaredMethod("startAgent", Instrumentation.class);
      main.setAccessible(true);
      // BOOTED is set before startAgent runs, so errors thrown by the core still reach bootError,
      // which then logs and halts.
      if (!BootSequence.BOOTED.set()) {
        bootError("Failed to set boot status to " + BootSequence.BOOTED);
      }
      main.invoke(null, inst);
    } catch (Throwable t) {
      if (!(t instanceof ControllerException)) {
        // Not a controller error: dump the stack trace to provide more info
        t.printStackTrace(Configuration.getSystemErr());
      }
      bootError(t);
    }
  }

  /**
   * Same scheme for the host jar with three directories: Java7 for 7 and earlier, Java8 for 8, and
   * Java11 for every later version, for example 17.
   */
  private static URL getJavaVerionsSpecificURLInHostJar(File file) throws Exception {
    final String versionDirName = Configuration.IS_HOST_JAVA_7_MINUS ? "Java7" :
                        Configuration.IS_HOST_JAVA_8 ? "Java8" : "Java11";
    return new URL("jar:" + file.toURI().toURL().toString() + "!/" + versionDirName + "/");
  }

  /**
   * Continues the enterprise boot after premainJVC; it uses the stored instrumentAPI and
   * hostJarResources, which getResource and getResources then read.
   */
  protected void startJVCMain(String[] args) {
    // Does nothing unless the state is strictly between UNBOOTED and BOOTED, that is INITIALIZE or
    // PREMAIN; within that window only PREMAIN lets the boot continue.
    if ( BootSequence.UNBOOTED.isAfter() && BootSequence.BOOTED.isBefore() ) {
      if (!BootSequence.PREMAIN.isCurrent()) {
        bootError("Premain initialization has not occurred");
      }

      try {
        String obnonexHome = Configuration.verifyObnonexHome();
        Configuration.logHostInfo();
        ElevateConfiguration.logGuestInfo();
        logObnonexActivation();

        // When the user sets the unit-test property, the controller connection is skipped
        // entirely.
        if (!Configuration.OBNONEX_PROPERTIES.isSpecifiedByUser("oceanic.debug.unittest")) {
          ControllerInitializer.initializeCommunicationWithMC(product, obnonexHome, args);
        }
        try {
          // Tries the Java 9+ URLClassPath constructor that takes an access context, and on any
          // failure falls back to the older sun.misc class with URLs only.
          hostJarResources = ReflectUtils.newInstance("jdk.internal.loader.URLClassPath", new Class[]{URL[].class, AccessControlContext.class}, new URL[0], AccessController.getContext());
        } catch (Exception e) {
          hostJarResources = ReflectUtils.newInstance("sun.misc.URLClassPath", new Class[]{URL[].class}, new Object[]{new URL[0]});
        }

        File file = new File(Configuration.OBNONEX_PROPERTIES.getObnonexProperty("OceanicHome"), Configuration.HOST_JAR_FILENAME);
        // The host jar goes on the bootstrap search path, so valvirel.host.launcher.Main can be
        // loaded below with a null loader.
        instrumentAPI.appendToBootstrapClassLoaderSearch(new JarFile(file));

        // The jar root is added before its version directory, so resource lookups check the root
        // first.
        ReflectUtils.invokeMethod(hostJarResources.getClass(), hostJarResources, "addURL", new Class[]{URL.class}, file.toURL());
        ReflectUtils.invokeMethod(hostJarResources.getClass(), hostJarResources, "addURL", new Class[]{URL.class}, getJavaVerionsSpecificURLInHostJar(file));

        // Each launch mode's exporter fills advancedModePrecommands and returns the guest
        // arguments; LAUNCH_MODE was fixed in the static initializer.
        Configuration.OBNONEX_PROPERTIES.exportObnonexProperties(args);
        ArrayList advancedModePrecommands = new ArrayList<>();
        final String[] guestArgs;
        switch (LAUNCH_MODE) {
          case JNI:
            guestArgs = Configuration.exportJNIModeCommands(advancedModePrecommands, args);
            break;
          case ADVANCED:
            guestArgs = Configuration.exportAdvancedLaunchModeCommands(advancedModePrecommands, args);
            break;
          default:
            guestArgs = Configuration.exportLegacyLaunchModeCommands(advancedModePrecommands, args);
            break;
        }
        // Passing true initializes the launcher class now, before the state moves to BOOTED.
        Method main = Class.forName("valvirel.host.launcher.Main", true, null).getDeclaredMethod("main", Instrumentation.class, String[].class);
        main.setAccessible(true);
        if (!BootSequence.BOOTED.set()) {
          bootError("Failed to set boot status to " + BootSequence.BOOTED);
        }
        // Precommands come first, then guest arguments; for 2 precommands and 3 guest arguments
        // newArgs has 5 slots, precommands at 0 to 1 and guest arguments at 2 to 4.
        String[] newArgs = new String[advancedModePrecommands.size() + guestArgs.length];
        System.arraycopy(advancedModePrecommands.toArray(), 0, newArgs, 0, advancedModePrecommands.size());
        System.arraycopy(guestArgs, 0, newArgs, advancedModePrecommands.size(), guestArgs.length);
        main.invoke(null, instrumentAPI, newArgs);
      } catch (Throwable t) {
        bootError(t);
      }
    }
  }

  /**
   * States in boot order; only ordinals are compared, so reordering the constants changes every
   * check in this file.
   */
  enum BootSequence {
    UNBOOTED,
    INITIALIZE,
    PREMAIN,
    BOOTED,
    ERROR;

    /**
     * One state shared by every path in this file; set() only ever moves it forward.
     */
    private static BootSequence current = UNBOOTED;

    // Return true when the current boot state is after this state
    private boolean isAfter() {
      return current.ordinal() > ordinal();
    }

    // Return true when the current boot state is before this state
    private boolean isBefore() {
      return current.ordinal() < ordinal();
    }

    // Return true when this is the current boot state
    boolean isCurrent() {
      return current == this;
    }

    // Set the boot state->this and
    // return true if the current state was before this state
    private boolean set() {
      // Example: from PREMAIN, INITIALIZE.set() returns false and leaves PREMAIN, while
      // BOOTED.set() advances and returns true; since ERROR is last, once reached no later set()
      // succeeds.
      if (ordinal() > current.ordinal()) {
        current = this;
        return true;
      }
      // Setting the state will only ever increase the current ordinal
      return false;
    }
  }

  /**
   * Does nothing while the state is UNBOOTED. Otherwise only the first call can move the state to
   * ERROR, so only it logs, and every call halts with status 1 without running shutdown hooks.
   */
  private static void bootError(Throwable t) {
    if (!BootSequence.UNBOOTED.isAfter()) {
      return;
    }
    if (BootSequence.ERROR.set()) {
      // Log the error at the severe level
      Logger.getInstance().severe(t);
    }
    // Regardless of where we are in the boot-sequence halt the VM
    Runtime.getRuntime().halt(1);
  }

  /**
   * Same rules as the Throwable form, logging the message text instead.
   */
  public static void bootError(String message) {
    if (!BootSequence.UNBOOTED.isAfter()) {
      return;
    }
    if (BootSequence.ERROR.set()) {
      // Log the error at the severe level
      Logger.getInstance().severe(message);
    }
    // Regardless of where we are in the boot-sequence halt the VM
    Runtime.getRuntime().halt(1);
  }

  void appendToClassPathForInstrumentation(final String jarfile) {}

  public static LaunchMode LAUNCH_MODE;
  static {
    // Decided once at class initialization: the jnimode property wins, then ADVANCED when the
    // configured main class is Container itself, otherwise LEGACY.
    if (Configuration.OBNONEX_PROPERTIES.getObnonexBooleanOrFalse("jnimode")) {
      LAUNCH_MODE = LaunchMode.JNI;
    }
    else if (Container.class.getName().equals(Configuration.getMainClass())) {
      LAUNCH_MODE = LaunchMode.ADVANCED;
    }
    else {
      LAUNCH_MODE = LaunchMode.LEGACY;
    }
  }
}
