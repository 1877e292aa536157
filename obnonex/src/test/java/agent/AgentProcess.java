package agent;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A program of agent.app in a child JVM, started as a user starts it: with -javaagent on the install
 * folder's aams.jar (system property oceanic.home), in a working directory of its own.
 */
public final class AgentProcess {

    /** The java launcher of the JVM that runs the tests. */
    public static final String JAVA = new File(System.getProperty("java.home"), "bin/java").getPath();
    private static final File AGENT = new File(System.getProperty("oceanic.home"), "aams.jar");

    /** Exit code, standard output and standard error of a finished child JVM. */
    record Run(int exitCode, String out, String err) {
    }

    private AgentProcess() {
    }

    /**
     * The java command that runs the program, the first of the classes, with the JVM options, under the
     * agent jar unless it is null; the class path holds the folder or jar of each class.
     */
    public static List<String> command(File agent, List<String> options, List<Class<?>> classes, String... args) throws Exception {
        final List<String> command = new ArrayList<>(List.of(JAVA));
        command.addAll(options);
        if (agent != null) {
            command.add("-javaagent:" + agent.getPath());
        }
        final List<String> classPath = new ArrayList<>();
        for (Class<?> type : classes) {
            // The code source location is a URL; going through toURI and File turns escapes such
            // as %20 back into the plain path the class path needs.
            classPath.add(new File(type.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
        }
        command.add("-cp");
        command.add(String.join(File.pathSeparator, classPath));
        command.add(classes.get(0).getName());
        command.addAll(Arrays.asList(args));
        return command;
    }

    /**
     * Starts the program, the first of the classes, with the JVM options, under the agent if asked;
     * standard error goes to the file.
     */
    static Process start(Path work, File stderr, boolean agent, List<String> options, List<Class<?>> classes,
                         String... args) throws Exception {
        return new ProcessBuilder(command(agent ? AGENT : null, options, classes, args)).directory(work.toFile())
                .redirectError(stderr).start();
    }

    /** The text of the file, or the exception that reading it gave. */
    static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (Exception e) {
            return e.toString();
        }
    }

    /** Runs the program, the first of the classes, with no input to its end. */
    static Run run(Path work, boolean agent, List<String> options, List<Class<?>> classes, String... args) throws Exception {
        final File stderr = Files.createTempFile(work, "stderr", ".txt").toFile();
        final Process process = start(work, stderr, agent, options, classes, args);
        // Closing standard input at once makes any read of it in the child see end of input
        // instead of waiting.
        process.getOutputStream().close();
        final byte[] out;
        // Standard output is drained before waitFor, or a child that fills the pipe would block
        // and never end. Standard error goes to a file, so it cannot fill a pipe.
        try (InputStream in = process.getInputStream()) {
            out = in.readAllBytes();
        }
        // exitValue below throws while the child still runs, so this wait must succeed first.
        assertTrue(process.waitFor(120, TimeUnit.SECONDS), "child JVM did not end");
        return new Run(process.exitValue(), new String(out, StandardCharsets.UTF_8), Files.readString(stderr.toPath()));
    }
}
