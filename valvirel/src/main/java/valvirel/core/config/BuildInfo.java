/*
 * Reports a debug build when the user explicitly specified the oceanic.debug.log flag.
 */
package valvirel.core.config;

public final class BuildInfo
  {
    public static final boolean IS_DEBUG_BUILD = Flag.isSpecifiedByUser("oceanic.debug.log");

    public static boolean isDebugBuild()
      {
        return IS_DEBUG_BUILD;
      }
  }
