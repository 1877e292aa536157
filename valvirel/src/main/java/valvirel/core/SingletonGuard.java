/*
 * Failure hooks for a value set twice or read before being set. The variant without a
 * BuiltInSelfTest throws at once, while the others report through the given self-test.
 */
package valvirel.core;

import drlvm.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;

@Inaccessible
public class SingletonGuard {

  private SingletonGuard() {
  }

  public static void onAttemptToSetAgain(String message) {
    throw new IllegalStateException(message);
  }

  public static void onAttemptToSetAgain(BuiltInSelfTest boot, String message) {
    boot.failIfEnabled(message);
  }

  /**
   * Always ends by throwing. The AssertionError return type lets a caller write "throw
   * onNeverInitialized(...)", so the compiler sees that path end.
   */
  public static AssertionError onNeverInitialized(BuiltInSelfTest boot, String message) {
    boot.fail(message);
    throw new AssertionError(message);
  }
}
