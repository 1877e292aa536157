/*
 * Each test starts a child JVM in the install folder and waits for it to end. It then checks the
 * exit code and the output, with both streams merged. The help test runs "java -jar aams.jar" with
 * no program. The others run PropertyPrinter through AgentProcess.command.
 */
package obnonex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import agent.AgentProcess;
import agent.app.PropertyPrinter;

/**
 * The launcher jobs, each run as a user runs it: a child JVM started on the install folder's aams.jar.
 */
class LauncherJobsTest {

    /**
     * The oceanic.home system property must be set; if it is null, new File throws
     * NullPointerException and the class fails to initialize.
     */
    private static final File HOME = new File(System.getProperty("oceanic.home"));
    private static final File AGENT = new File(HOME, "aams.jar");
    private static final String HELP_TEXT = "See http://www.support.example/ for more details.";

    /** Exit code and the output of both streams of a finished child JVM. */
    private record Run(int exitCode, String output) {
    }

    private static Run java(List<String> command) throws Exception {
        // Merging stderr into stdout lets one read collect the agent's messages together with the
        // program's.
        final Process process = new ProcessBuilder(command).directory(HOME).redirectErrorStream(true).start();
        final byte[] output;
        try (InputStream in = process.getInputStream()) {
            // The output is read to its end before waitFor, so the child never blocks on a full
            // pipe. The 60-second limit only starts once the child closes its output.
            output = in.readAllBytes();
        }
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), "child JVM did not end");
        return new Run(process.exitValue(), new String(output, StandardCharsets.UTF_8));
    }

    private static Run runApplication(String... options) throws Exception {
        // The tests look for "oceanic.ControllerPresent=" in the output, the "name=value" form
        // that PropertyPrinter prints.
        return java(AgentProcess.command(AGENT, Arrays.asList(options), List.of(PropertyPrinter.class), "oceanic.ControllerPresent"));
    }

    @Test
    void helpIsPrintedForNoArgumentHelpAndQuestionMark() throws Exception {
        // An empty option list, "-help" and "-?" must each exit with 0 and print the help text.
        for (String[] options : new String[][]{{}, {"-help"}, {"-?"}}) {
            final List<String> command = new ArrayList<>(List.of(AgentProcess.JAVA, "-jar", AGENT.getPath()));
            command.addAll(Arrays.asList(options));
            final Run run = java(command);
            assertEquals(0, run.exitCode(), run.output());
            assertTrue(run.output().contains(HELP_TEXT), run.output());
        }
    }

    @Test
    void agentBootsFromInstallFolderAndRunsTheProgram() throws Exception {
        // With oceanic.ShowStart=true, the start banner and the resolved home and agent paths
        // appear; they are compared in canonical form.
        final Run run = runApplication("-Doceanic.ShowStart=true");
        final String output = run.output();
        assertTrue(output.contains("oceanic.OceanicHome=" + HOME.getCanonicalPath()), output);
        assertTrue(output.contains("oceanic.OceanicAgent=" + AGENT.getCanonicalPath()), output);
        assertTrue(output.contains("Starting AAMS Agent"), output);
        assertTrue(output.contains("Activating AAMS Agent, please wait."), output);
        // no console is contacted, and the value from oceanic.properties reaches the program
        assertFalse(output.contains("Registering with"), output);
        assertTrue(output.contains("oceanic.ControllerPresent=false"), output);
        assertEquals(0, run.exitCode(), output);
    }

    @Test
    void unknownAgentEnvironmentHaltsWithItsMessage() throws Exception {
        final Run run = runApplication("-Doceanic.AgentEnvironment=bogus");
        assertEquals(1, run.exitCode(), run.output());
        assertTrue(run.output().contains("Invalid environment was selected: \"bogus\"."), run.output());
        // Exit code 1 with no property line shows that the agent halted before PropertyPrinter
        // ran.
        assertFalse(run.output().contains("oceanic.ControllerPresent="), run.output());
    }

    @Test
    void missingOceanicHomeHaltsWithItsMessage(@TempDir Path temp) throws Exception {
        // The "missing" folder is never created, so OceanicHome names a path that does not exist.
        final File missingHome = new File(temp.toFile(), "missing");
        final Run run = runApplication("-Doceanic.OceanicHome=" + missingHome.getPath());
        assertEquals(1, run.exitCode(), run.output());
        assertTrue(run.output().contains("AAMS Agent error: Invalid \"OceanicHome\"=" + missingHome.getPath()), run.output());
        assertFalse(run.output().contains("oceanic.ControllerPresent="), run.output());
    }
}
