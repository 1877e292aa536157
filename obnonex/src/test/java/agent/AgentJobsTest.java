/*
 * Runs small programs of agent.app in child JVMs under the agent and checks what they print, their
 * exit codes and the security log they leave. Each test first writes rules files into the
 * temporary folder through writeRules and readRule, then starts one program with system-property
 * options through runAgent or AgentProcess. The expected lines are built by refused and read from
 * the same resolved paths the child prints, so work is replaced by its real path before every
 * test. One test keeps the child alive and talks to it over its standard input and output to see a
 * rule change take effect.
 */
package agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import agent.AgentProcess.Run;
import agent.app.DeserializedPath;
import agent.app.OpenFiles;
import agent.app.Workload;

/**
 * The agent's jobs, each run as a user runs it: a child JVM started with -javaagent on the install
 * folder's aams.jar, in a working directory of its own, on a small program of agent.app.
 */
class AgentJobsTest {

    @TempDir
    Path work;

    @BeforeEach
    void createFiles() throws Exception {
        // The tests compare paths printed by the child with paths built here, so a temporary
        // folder reached through a symbolic link must be resolved first or every expected line
        // would differ.
        work = work.toRealPath();
        for (String name : new String[]{"a", "b", "c"}) {
            // Each file holds only its own name, so the first character of a.txt is 'a', the value
            // read("a.txt") expects.
            Files.writeString(work.resolve(name + ".txt"), name);
        }
    }

    private Run runAgent(List<String> options, Class<?> program, String... args) throws Exception {
        // Every job run passes true here; only the baseline in
        // productsRunTheProgramWithItsOutputUnchanged passes false, and its output is what the
        // agent runs must reproduce.
        return AgentProcess.run(work, true, options, List.of(program), args);
    }

    private String path(String name) {
        return work.resolve(name).toString();
    }

    private Path writeRules(String fileName, String... rules) throws Exception {
        final Path file = work.resolve(fileName);
        Files.createDirectories(file.getParent());
        // All rules files share this app header and version requirement; the rule blocks are
        // joined in order with no separator, so each must end with its own newline, as readRule's
        // does.
        Files.writeString(file, "app(\"Jobs\"):\n    requires(version: 2.8)\n" + String.join("", rules) + "end app\n");
        return file;
    }

    /**
     * The message equals the rule name, so a log line shows the name twice, as in "|Deny a|Execute
     * Rule|High|msg=Deny a". The action is protect or detect.
     */
    private static String readRule(String name, String path, String action) {
        return "    filesystem(\"" + name + "\"):\n"
                + "        read(\"" + path + "\")\n"
                + "        " + action + "(message: \"" + name + "\", severity: high)\n"
                + "    end filesystem\n";
    }

    /** A library rule that the language accepts and the agent's file rule refuses. */
    private static String unparsableRule() {
        return "    library(\"Odd\"):\n        load(\"/tmp/a;b;c\")\n        protect(message: \"odd\")\n    end library\n";
    }

    private String refused(String name) {
        // The expected OpenFiles line for a protected read: the refusal surfaces as a
        // FileNotFoundException saying "No such file or directory" even though the file exists.
        return "refused " + path(name) + ": java.io.FileNotFoundException: " + path(name) + " (No such file or directory)";
    }

    private String read(String name) {
        // The number is the character code of the name's first letter, which is also the file's
        // content: read("c.txt") gives "read <work>/c.txt 99".
        return "read " + path(name) + " " + (int) name.charAt(0);
    }

    private static List<String> lines(String text) {
        // \R matches any line break, so \n and \r\n outputs split the same; an empty text yields a
        // one-element list holding "".
        return Arrays.asList(text.split("\\R"));
    }

    @Test
    void productsRunTheProgramWithItsOutputUnchanged() throws Exception {
        // The same program run with false in place of true gives the reference output that every
        // option below must reproduce.
        final String expected = AgentProcess.run(work, false, List.of(), List.of(Workload.class)).out();
        // The workload must have reached its own exception handling, or the comparison would prove
        // little.
        assertTrue(expected.contains("caught workload-check"), expected);
        // the three products (secure by default, its redefined String classes checked by the verifier),
        // and string concatenation with tainting off
        for (String option : new String[]{"-Xverify:all", "-Doceanic.AgentEnvironment=patch",
                                          "-Doceanic.AgentEnvironment=ngwaf", "-Doceanic.DisableModules=TAINT"}) {
            // ShowStart makes the agent announce itself on standard error, checked below for each
            // option.
            final Run run = runAgent(List.of(option, "-Doceanic.ShowStart=true"), Workload.class);
            assertEquals(0, run.exitCode(), option + ": " + run.err());
            // Standard output must equal the baseline exactly, not merely contain it.
            assertEquals(expected, run.out(), option + ": " + run.err());
            assertTrue(run.err().contains("Starting AAMS Agent"), option + ": " + run.err());
        }
    }

    @Test
    void rulesAreReadFromWorkingDirectoryFolderAndLocalFlag() throws Exception {
        writeRules("rules.armr", readRule("Deny a", path("a.txt"), "protect"));
        // A second rules file in a folder of its own, named through rules.dir; getParent turns the
        // written file back into that folder.
        final Path folder = writeRules("folder/b.armr", readRule("Deny b", path("b.txt"), "protect")).getParent();
        final Run run = runAgent(List.of("-Doceanic.rules.dir=" + folder), OpenFiles.class,
                                 path("a.txt"), path("b.txt"), path("c.txt"));
        // a.txt is refused by rules.armr in the working directory and b.txt by the folder's file,
        // so both sources apply together; c.txt, named by neither, is read.
        assertEquals(List.of(refused("a.txt"), refused("b.txt"), read("c.txt")), lines(run.out()), run.err());

        // the local flag wins over rules.armr; its invalid rule stops the start
        final Path local = writeRules("local.armr", unparsableRule());
        // rules.armr still denies a.txt, but with rules.local set the unparsable library rule is
        // what decides the start.
        final Run halted = runAgent(List.of("-Doceanic.rules.local=" + local), OpenFiles.class, path("c.txt"));
        // Exit code 255 and, below, empty standard output show the program's main never ran.
        assertEquals(255, halted.exitCode(), halted.err());
        assertTrue(halted.err().contains("AAMS Agent error: '/tmp/a;b;c' unparsable"), halted.err());
        // Without ShowStart only the message is printed, not the exception's class;
        // diagnosticSwitchesTraceProfileAndShowTheStart checks the opposite.
        assertFalse(halted.err().contains("InvalidRuleException"), halted.err());
        assertEquals("", halted.out());
    }

    @Test
    void fileRuleProtectsOrDetectsReadsAndLogsTheEvent() throws Exception {
        writeRules("rules.armr", readRule("Deny a", path("a.txt"), "protect"), readRule("Watch b", path("b.txt"), "detect"));
        // FileReader, loaded before the agent's transformer, opens its FileInputStream within
        // a rules folder without rules beside them
        final Path empty = Files.createDirectories(work.resolve("empty"));
        // The log file name is relative and is read back from the working directory below.
        final Run run = runAgent(List.of("-Doceanic.log.file=security.log", "-Doceanic.rules.dir=" + empty), OpenFiles.class,
                                 path("a.txt"), "reader:" + path("a.txt"), path("b.txt"), path("c.txt"));
        // The "reader:" prefix makes OpenFiles open the file through FileReader, and its line
        // repeats the refusal with that prefix in front of the path.
        assertEquals(List.of(refused("a.txt"), refused("a.txt").replace("refused ", "refused reader:"), read("b.txt"), read("c.txt")),
                     lines(run.out()), run.err());
        final String log = Files.readString(work.resolve("security.log"));
        // Log lines are pipe-separated: rule name, event kind, severity, then key=value fields
        // with the message and the path.
        assertTrue(log.contains("|Deny a|Execute Rule|High|msg=Deny a path=" + path("a.txt")), log);
        assertTrue(log.contains("act=protect"), log);
        assertTrue(log.contains("|Watch b|Execute Rule|High|msg=Watch b path=" + path("b.txt")), log);
        assertTrue(log.contains("act=detect"), log);
        // c.txt matches no rule, so it must not appear anywhere in the log.
        assertFalse(log.contains(path("c.txt")), log);
        assertTrue(log.contains("msg=New ARMR policy has been applied"), log);
    }

    @Test
    void changedRulesFileChangesTheNextReadWithAutoreload() throws Exception {
        writeRules("rules.armr", readRule("Deny a", path("a.txt"), "protect"));
        final File stderr = work.resolve("stderr.txt").toFile();
        // Started rather than run, so the test can feed paths one at a time and read each answer;
        // standard error goes to a file that is only read when an assertion fails.
        final Process process = AgentProcess.start(work, stderr, true, List.of("-Doceanic.rules.autoreload=true"), List.of(OpenFiles.class));
        // Autoflush makes each println reach the child at once; otherwise readLine could wait on a
        // path still in the buffer.
        try (PrintStream in = new PrintStream(process.getOutputStream(), true, StandardCharsets.UTF_8);
             BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            in.println(path("a.txt"));
            assertEquals(refused("a.txt"), out.readLine(), () -> AgentProcess.read(stderr.toPath()));

            // The same rule rewritten with detect: after a reload a.txt is read and logged instead
            // of refused.
            writeRules("rules.armr", readRule("Deny a", path("a.txt"), "detect"));
            // The reload is not immediate, so the test polls for up to 30 seconds.
            final long deadline = System.currentTimeMillis() + 30_000;
            String line;
            // Each round sends one path and reads exactly one line, keeping requests and answers
            // in step; the loop stops at the first answer that is not the refusal or at the
            // deadline, and the assertion after it fails if the answer never changed.
            do {
                Thread.sleep(200);
                in.println(path("a.txt"));
                line = out.readLine();
            } while (refused("a.txt").equals(line) && System.currentTimeMillis() < deadline);
            assertEquals(read("a.txt"), line, () -> AgentProcess.read(stderr.toPath()));
        } finally {
            // The resources close before this block runs, ending the child's input; the child must
            // then exit within 60 seconds.
            assertTrue(process.waitFor(60, TimeUnit.SECONDS), "child JVM did not end");
        }
    }

    @Test
    void deserializedStringClimbingOutIsRefusedOrLoggedWhereTheLiteralIsNot() throws Exception {
        // base must exist so that base/../top.txt resolves to top.txt.
        Files.createDirectories(work.resolve("base"));
        Files.writeString(work.resolve("top.txt"), "top");
        try (OutputStream file = Files.newOutputStream(work.resolve("name.ser"));
             ObjectOutputStream out = new ObjectOutputStream(file)) {
            // The relative path is stored serialized, so the string DeserializedPath reads carries
            // the deserialization taint that input(deserialization) asks for.
            out.writeObject("../top");
        }
        // In protect mode a traversal is refused with "Invalid file path" rather than a
        // missing-file message.
        final String refused = "refused base/../top.txt: java.io.FileNotFoundException: Invalid file path";
        // 't' is 116, the first character of top.txt.
        final String read = "read base/../top.txt " + (int) 't';
        for (String action : new String[]{"protect", "detect"}) {
            writeRules("rules.armr", "    filesystem(\"Traversal\"):\n        traversal(relative, absolute)\n"
                    + "        input(deserialization)\n        " + action + "(message: \"climbs out\")\n    end filesystem\n");
            final Path log = work.resolve(action + ".log");
            // Each action logs to a file of its own, so the event count below covers only that
            // pass.
            final Run run = runAgent(List.of("-Doceanic.log.file=" + log), DeserializedPath.class, "name.ser");
            // StringBuilder, StringBuffer and + carry the taint; the literal has none
            final String tainted = action.equals("protect") ? refused : read;
            // Three reads of the tainted path and one of an equal literal: only the first three
            // are judged.
            assertEquals(List.of(tainted, tainted, tainted, read), lines(run.out()), run.err());
            final List<String> events = Files.readAllLines(log).stream().filter(l -> l.contains("Execute Rule")).toList();
            // Exactly three rule events, one per tainted read; the literal adds none.
            assertEquals(3, events.size(), events.toString());
            for (String event : events) {
                assertTrue(event.contains("path=base/../top.txt") && event.contains("taintSource=JAVA_DESERIALIZATION")
                        && event.contains("act=" + action), event);
            }
        }
    }

    @Test
    void diagnosticSwitchesTraceProfileAndShowTheStart() throws Exception {
        // TraceExceptions=* traces thrown exceptions; the profiler option asks for execution and
        // heap reports.
        final Run run = runAgent(List.of("-Dcom.obnonex.TraceExceptions=*", "-Dcom.obnonex.BuiltInProfiler=+exec,+heap,*5"), Workload.class);
        assertEquals(0, run.exitCode(), run.err());
        // The trace goes to standard error and names the throwing class and the exception with its
        // message.
        assertTrue(run.err().contains("(TraceExceptions): agent.app.Workload threw [java.lang.IllegalStateException: workload-check]"),
                   run.err());
        // the profiler reports the agent's own methods and objects at the end, on standard output
        assertTrue(run.out().contains("caught workload-check"), run.out());
        assertTrue(run.out().contains("[BuiltInProfiler(Exec)=+exec,+heap,*5 for "), run.out());
        assertTrue(run.out().contains("[BuiltInProfiler(Heap)=+exec,+heap,*5 for "), run.out());
        // The reports list entries under core/.
        assertTrue(run.out().contains(" core/"), run.out());

        // with oceanic.ShowStart an invalid rule is shown with its whole exception
        final Path local = writeRules("local.armr", unparsableRule());
        final Run halted = runAgent(List.of("-Doceanic.ShowStart=true", "-Doceanic.rules.local=" + local), OpenFiles.class);
        assertEquals(255, halted.exitCode(), halted.err());
        // With ShowStart the exception's full class name is printed, unlike the plain message of
        // rulesAreReadFromWorkingDirectoryFolderAndLocalFlag.
        assertTrue(halted.err().contains("valvirel.core.jaf.InvalidRuleException: '/tmp/a;b;c' unparsable"), halted.err());
    }
}
