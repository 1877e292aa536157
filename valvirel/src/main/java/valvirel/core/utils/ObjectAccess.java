package valvirel.core.utils;

import valvirel.core.config.BuiltInSelfTest;

/**
 * Resolves one named class lazily against the loader of the calling class. The name may be given
 * in internal form ("java/util/Collections$UnmodifiableMap") or binary form
 * ("java.net.InetAddress$InetAddressHolder").
 */
public class ObjectAccess<V> extends TypeAccess {
  /**
   * Stays null when the class does not exist on the host.
   */
  private Class<V> type;

  /**
   * Failures are reported under the REFLECTION self test.
   */
  public ObjectAccess(String className) {
    super(BuiltInSelfTest.REFLECTION, className);
  }

  public ObjectAccess(BuiltInSelfTest builtInSelfTest, String className) {
    super(builtInSelfTest, className);
  }

  /**
   * Runs the lookup at most once; a missing class still marks the access initialized.
   */
  @SuppressWarnings("unchecked")
  private void initAccess() {
    if(initialized) return;

    // Stays null for a class absent on the host, and isSupported then answers false.
    type = getClass(classLoader, symbol);

    initialized = true;
  }

  /**
   * Returns null when the class cannot be found.
   */
  public final Class<V> getType() {
    if(!initialized) initAccess();

    return type;
  }

  /**
   * Asking for support runs the lookup if it has not run yet.
   */
  @Override
  public final boolean isSupported() {
    if(!initialized) initAccess();

    return type != null;
  }
}
