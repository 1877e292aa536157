package obnonex.controller;

/**
 * Identifies the protected application to the controller: the main class or jar it was started with,
 * and the application code files handed to the agent.
 */
public class ApplicationFingerprint {

    private final String applicationPath;
    private final String applicationArgs;

    /**
     * @param applicationCodeFiles the premain arguments, or the guest command under a container; <code>null</code>
     *                             entries are left out
     */
    public ApplicationFingerprint(final String[] applicationCodeFiles) {
        // sun.java.command starts with the main class, or the jar of a -jar launch.
        final String command = System.getProperty("sun.java.command", "").trim();
        // Only the text before the first space is kept, so "app.jar --port 80" gives "app.jar". An
        // unset property gives an empty path.
        final int end = command.indexOf(' ');
        applicationPath = end < 0 ? command : command.substring(0, end);

        final StringBuilder args = new StringBuilder();
        // A null array gives an empty string. Entries are joined by single spaces, so {"a.jar",
        // null, "b.jar"} gives "a.jar b.jar".
        if (applicationCodeFiles != null) {
            for (final String applicationCodeFile : applicationCodeFiles) {
                if (applicationCodeFile != null) {
                    if (args.length() > 0) {
                        args.append(' ');
                    }
                    args.append(applicationCodeFile);
                }
            }
        }
        applicationArgs = args.toString();
    }

    public String getApplicationPath() {
        return applicationPath;
    }

    public String getApplicationArgs() {
        return applicationArgs;
    }

    @Override
    public String toString() {
        return "applicationPath: " + applicationPath + ", applicationArgs: " + applicationArgs;
    }
}
