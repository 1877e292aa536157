/*
 * Starts the agent from an Instrumentation handle. It first demands full permission when a
 * security manager is installed, then initializes the built-in profiler, and finally starts the
 * agent environment.
 */
package valvirel.core;

import drlvm.unsafe.Inaccessible;

import java.lang.instrument.Instrumentation;
import java.security.AccessController;
import java.security.AllPermission;

import valvirel.core.agent.AgentEnvironment;
import valvirel.core.env.BuiltInProfiler;
import valvirel.core.env.KeepClass;
import valvirel.core.env.KeepClassMember;

@Inaccessible
@KeepClass
@SuppressWarnings("UnusedDeclaration")
public class Main {

  /**
   * The permission check runs first, so a denied caller stops before either component is given the
   * Instrumentation.
   */
  @KeepClassMember
  private static void startAgent(Instrumentation instrumentation) throws Exception {
    checkAllPermissions();
    BuiltInProfiler.initialize(instrumentation);
    AgentEnvironment.start(instrumentation);
  }

  /**
   * With no security manager this does nothing. Otherwise AccessController throws
   * AccessControlException unless the calling context holds AllPermission.
   */
  private static void checkAllPermissions() throws Exception {
    if (System.getSecurityManager() != null) {
      AccessController.checkPermission(new AllPermission());
    }
  }
}
