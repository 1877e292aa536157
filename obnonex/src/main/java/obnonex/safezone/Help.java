/*
 * Handles the help and version options before normal start-up and writes their text to
 * Configuration.getSystemErr(). showHelp looks only at the first argument and returns true when it
 * has handled the arguments, or failed while trying, so the caller knows not to continue.
 */
package obnonex.safezone;

/**
 * Support the -?, -help and -version options
 */
public final class Help
{
  private static final Logger LOGGER = Logger.getInstance();

  private static final String HELP_OPTION = "-help";

  private static final String QUESTION_OPTION = "-?";

  private static final String VERSION_OPTION = "-version";

  public static boolean showHelp(String args[])
  {
    try {
      // With no arguments, help is shown only when the main class is obnonex.Container, and other
      // programs run as normal.
      if (args == null || args.length == 0) {
        // Without arguments, help is only shown when the main class is obnonex.Container.
        if (Configuration.getMainClass().equals("obnonex.Container")) {
          showAgentHelp();
          return true;
        } else {
          return false;
        }
      } else if (HELP_OPTION.equals(args[0]) ||
                 QUESTION_OPTION.equals(args[0])) {
        showAgentHelp();
        return true;
      } else if (VERSION_OPTION.equals(args[0])) {
        showHostVersion();
        return true;
      } else {
        return false;
      }
    } catch (Throwable t) {
      LOGGER.severe(t);
      return true;
    }
  }

  /**
   * Builds three lines in the style of java -version: the version string; the runtime name with
   * the manifest's Implementation-Version and the guest rt.jar's Build-level; and the VM name,
   * version and info.
   */
  private static void showHostVersion() throws Exception
  {
    // The displayed version is the host java.version with the "-obnonex" suffix, for example
    // "1.8.0_202-obnonex".
    final String displayedGuestVersion = System.getProperty("java.version") + "-obnonex";

    final String version = (String)Configuration.getValvirelJarManifestValues().get("Implementation-Version");
    final String replicaVersion = "-" + version;

    final String hostRTName = System.getProperty("java.runtime.name");

    // Throws if ContainerHome is undefined or has no rt.jar at the expected path; showHelp catches
    // this.
    String guestBuildLevel = (String)Configuration
        .getManifest(ElevateConfiguration.getRtJarFromContainerHome())
        .get("Build-level");

    final StringBuilder versionBlock = new StringBuilder();
    versionBlock.append("java version \"").append(displayedGuestVersion).append("\"").append("\n");

    // When java.runtime.name is missing, the whole second line is just "unknown".
    if (hostRTName != null) {
      versionBlock.append(hostRTName).append(" (build ").append(displayedGuestVersion).append(replicaVersion);
      if (guestBuildLevel != null) {
        versionBlock.append(", ").append(guestBuildLevel);
      }
      versionBlock.append(")");
    } else {
      versionBlock.append("unknown");
    }
    versionBlock.append("\n");

    versionBlock.append(System.getProperty("java.vm.name"));
    versionBlock.append(" (build ").append(System.getProperty("java.vm.version"));
    final String vmInfo = System.getProperty("java.vm.info");
    if (vmInfo != null) {
      versionBlock.append(", ").append(vmInfo);
    }
    versionBlock.append(")").append("\n");
    showLine(versionBlock.toString());
  }

  private static void showAgentHelp()
  {
    showLine("See http://www.support.example/ for more details.");
  }

  private static void showLine(String s)
  {
    // Appends the platform line separator only when missing, then flushes so the text is written
    // out at once.
    final String newLine = System.getProperty("line.separator");
    if (!s.endsWith(newLine)) {
      s = s.concat(newLine);
    }
    Configuration.getSystemErr().print(s);
    Configuration.getSystemErr().flush();
  }
}
