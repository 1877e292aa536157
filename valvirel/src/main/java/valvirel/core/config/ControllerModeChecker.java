package valvirel.core.config;

/**
 * Contains helper methods for accessing controller mode specific JVM flags
 */
public class ControllerModeChecker
  {
    /**
     * Return true if this agent was started with a flag specific to
     * Portal mode.
     */
    public static boolean isPortal() {
      // Portal mode holds only if the user set the flag explicitly, not if it merely has a
      // default.
      return Flag.isSpecifiedByUser("oceanic.OrgId");
    }
  }
