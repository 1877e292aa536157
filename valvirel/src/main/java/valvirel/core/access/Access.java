/*
 * Base of the access classes in this package, each holding one static instance in a private field
 * named access that may be installed once. Installation goes through checkInstall, which accepts
 * only a first non-null value. checkAllInstalled later scans the agent jar for every class
 * directly in this package and reports any whose access field is still null or absent. While each
 * subclass instance is constructed, its public instance methods are vetted by ClassLoaderSupport.
 */
package valvirel.core.access;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.ClassLoaderSupport;
import valvirel.core.env.Environment;

public abstract class Access {

  /**
   * Accepts only the move from unset to a non-null value. A second install, even of the same
   * object, and an install of null both fall through to the self-test failure.
   */
  static void checkInstall(Access currentAccess, Access newAccess) {
    if (currentAccess == null && newAccess != null) return;
    // It is forbidden to change access once set
    throw BuiltInSelfTest.ENVIRONMENT.failIfEnabledWithThrow("install failed");
  }

  @SuppressWarnings("unchecked")
  public static void checkAllInstalled() {
    try {
      final Enumeration<JarEntry> jarEntries =
          new JarFile(Environment.getEnvironment().getAgentJarFile()).entries();
      // For this class the entry name is "valvirel/core/access/Access.class".
      final String accessFullName = Access.class.getName().replace('.', '/') + ".class";
      // Gives "valvirel/core/access", the package path without the trailing slash.
      final String accessName = accessFullName.substring(0, accessFullName.lastIndexOf('/'));
      final ClassLoader loader = Access.class.getClassLoader();
      while (jarEntries.hasMoreElements()) {
        final String entry = jarEntries.nextElement().getName();
        // The slash test keeps only classes directly in the package. The prefix is 20 characters,
        // so "valvirel/core/access/ClobAccess.class" has its last slash at index 20 and is
        // checked, while "valvirel/core/access/sub/X.class" and "valvirel/core/accessor/X.class"
        // are skipped. Nested classes and Access itself are excluded.
        if (entry.startsWith(accessName) && entry.lastIndexOf('/') == accessName.length() && entry
            .endsWith(".class") && !entry.contains("$") && !entry.equals(accessFullName)) {
          final String className =
              entry.substring(0, entry.length() - ".class".length()).replace('/', '.');
          // Loads without running static initializers; reading the static field through Field.get
          // below then initializes the class if needed.
          final Class<?> clazz = Class.forName(className, false, loader);
          try {
            final Field field = clazz.getDeclaredField("access");
            // The field is private in each subclass, so reflection must be allowed past that
            // modifier before it can be read.
            field.setAccessible(true);
            if (field.get(null) == null)
              BuiltInSelfTest.ENVIRONMENT.fail("Access class '" + className + "' is not installed");
          } catch (NoSuchFieldException e) {
            BuiltInSelfTest.ENVIRONMENT
                .fail("field 'access' is missing from Access class '" + className + "'");
          }
        }
      }
    } catch (Throwable e) {
      // Any failure, such as an unreadable jar or a class that cannot be loaded, ends the scan and
      // is reported as one self-test failure.
      BuiltInSelfTest.ENVIRONMENT.fail(e);
    }
  }

  /**
   * @return the class loader for platform
   */
  protected static Object getPlatformLoader() {
    return ClassLoaderSupport.getPlatformLoader();
  }

  /**
   * Runs before the subclass's own field initializers, so the check sees the declared methods
   * while none of the subclass's handles exist yet.
   */
  protected Access() {
    testForIncompatibleMethods();
  }

  private void testForIncompatibleMethods() {
    try {
      Class<?> clazz = getClass();
      // Climbs to the class directly below Access. For a subclass of an access class, the methods
      // of that first-level class are checked, not its own.
      while (clazz.getSuperclass() != Access.class) {
        clazz = clazz.getSuperclass();
      }
      for (final Method method : clazz.getDeclaredMethods()) {
        if (Modifier.isPublic(method.getModifiers()) && !Modifier.isStatic(method.getModifiers()) && !ClassLoaderSupport
            .isCompatibleMethod(method))
          BuiltInSelfTest.ENVIRONMENT.fail("incompatible method in access class '" + method + "'");
      }
    } catch (Throwable e) {
      BuiltInSelfTest.ENVIRONMENT.fail(e);
    }
  }
}
