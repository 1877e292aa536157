/*
 * Checks the process, library, socket, DNS, deserialization, XML external entity, SQL injection
 * and patch protections, and remote logging, by running one small agent.app program per case in a
 * child JVM under the agent. Every test writes one rules.armr through writeRules and rule, runs
 * the program with its security log sent to security.log, and compares its printed lines with the
 * expected refusals. events and assertEvents then count the "Execute Rule" lines of that log that
 * carry given fields, and a separate total rules out extra events. Tests with a protect and a
 * detect pass delete the log between them so counts stay per pass.
 */
package agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import agent.AgentProcess.Run;
import agent.app.Gadget;
import agent.app.LoadLibraries;
import agent.app.Lookups;
import agent.app.OpenFiles;
import agent.app.ParseXml;
import agent.app.Queries;
import agent.app.RunPrograms;
import agent.app.Shell;
import agent.app.Sockets;

/**
 * The protections that need no servlet container, each run as a user runs it: a rules file and a
 * small program of agent.app in a child JVM under the agent; each program prints what was refused.
 */
class ProtectionJobsTest {

    @TempDir
    Path work;

    @BeforeEach
    void realPath() throws Exception {
        // Resolved so that paths built from work match the paths the child prints and logs.
        work = work.toRealPath();
    }

    private void writeRules(String... rules) throws Exception {
        // The file is overwritten on each call, so a second writeRules replaces every earlier
        // rule.
        Files.writeString(work.resolve("rules.armr"), "app(\"Jobs\"):\n    requires(version: 2.8)\n" + String.join("", rules) + "end app\n");
    }

    private static String rule(String type, String name, String declarations, String action) {
        // String.indent(8) prefixes each line of the declarations with eight spaces and ends it
        // with a newline, so "injection(successful-attempt)\nvendor(mysql)" becomes two indented
        // lines inside the block.
        return "    " + type + "(\"" + name + "\"):\n" + declarations.indent(8)
                + "        " + action + "(message: \"" + name + "\")\n    end " + type + "\n";
    }

    /** Runs the first class with the arguments, the security log in security.log. */
    private Run run(List<String> options, List<Class<?>> classes, String... args) throws Exception {
        // Copied because options may be an unmodifiable List.of; the log option goes after the
        // caller's options.
        final List<String> all = new ArrayList<>(options);
        // A relative name: events reads it back from work, the child's working directory.
        all.add("-Doceanic.log.file=security.log");
        return AgentProcess.run(work, true, all, classes, args);
    }

    private Run run(Class<?> program, String... args) throws Exception {
        return run(List.of(), List.of(program), args);
    }

    /** The rule execution events of the security log. */
    private List<String> events() throws Exception {
        // Only rule executions count; policy-applied and Link Rule events in the same log are left
        // out.
        return Files.readAllLines(work.resolve("security.log")).stream().filter(line -> line.contains("|Execute Rule|")).toList();
    }

    private static List<String> lines(String text) {
        return Arrays.asList(text.split("\\R"));
    }

    private static void assertEvents(List<String> events, int count, String... parts) {
        // An event matches when it contains every given part; events that match no part list are
        // ignored here, so callers also check the total.
        final List<String> matching = events.stream().filter(e -> Arrays.stream(parts).allMatch(e::contains)).toList();
        assertEquals(count, matching.size(), Arrays.toString(parts) + " in " + events);
    }

    @Test
    void processRuleRefusesOrLogsTheListedProgram() throws Exception {
        writeRules(rule("process", "No echo", "execute(\"/bin/echo\")", "protect"),
                   rule("process", "Watch true", "execute(\"/bin/true\")", "detect"));
        // /bin/false has no rule and serves as the control.
        final Run run = run(RunPrograms.class, "/bin/echo", "/bin/true", "/bin/false");
        // A refusal surfaces as the IOException a missing program would raise.
        final String refused = " refused: java.io.IOException: Cannot run program \"/bin/echo\"";
        // RunPrograms tries each program twice, through Runtime.exec and ProcessBuilder.start;
        // allowed programs print their exit status.
        assertEquals(List.of("exec /bin/echo" + refused, "start /bin/echo" + refused, "exec /bin/true ended 0",
                             "start /bin/true ended 0", "exec /bin/false ended 1", "start /bin/false ended 1"),
                     lines(run.out()), run.err());
        final List<String> events = events();
        // Two events: one for exec and one for start.
        assertEvents(events, 2, "|No echo|", "path=/bin/echo", "act=protect");
        // one event per program run: Runtime.exec's own ProcessBuilder is not judged again
        assertEvents(events, 2, "|Watch true|", "path=/bin/true", "act=detect");
        // Four in all: /bin/false, matching no rule, adds none.
        assertEquals(4, events.size(), events.toString());
    }

    @Test
    void securityEventsReachSyslogOverTcp() throws Exception {
        final Path secret = Files.writeString(work.resolve("secret.txt"), "secret");
        writeRules(rule("filesystem", "No secret", "read(\"" + secret + "\")", "protect"));
        // Backlog of one on an ephemeral loopback port: the agent's connection can wait in the
        // queue before accept is called.
        try (ServerSocket syslog = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The tcp: prefix selects TCP; the UDP test names its host without a prefix.
            final String host = "-Doceanic.log.host=tcp:127.0.0.1:" + syslog.getLocalPort();
            // AgentProcess is called directly because these options replace the security.log
            // option run would add.
            final Run run = AgentProcess.run(work, true, List.of(host, "-Doceanic.log.mode=REMOTE"), List.of(OpenFiles.class), secret.toString());
            assertTrue(run.out().startsWith("refused " + secret), run.out());
            // The logger must report no error while sending.
            assertFalse(run.err().contains("log4j:ERROR"), run.err());
            // The connection was queued while the child ran; accept gives up after ten seconds if
            // none came.
            syslog.setSoTimeout(10_000);
            try (Socket connection = syslog.accept()) {
                // readAllBytes returns only when the agent's side closes the connection.
                final String received = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                // A syslog line starts with its priority in angle brackets.
                assertTrue(received.lines().anyMatch(line -> line.startsWith("<") && line.contains("|No secret|Execute Rule|")), received);
            }
        }
    }

    @Test
    void libraryRuleRefusesOrLogsLoadAndLoadLibrary() throws Exception {
        // A real native library of the JDK, copied under two names, so each load would succeed if
        // not refused.
        final Path library = Path.of(System.getProperty("java.home"), "lib", System.mapLibraryName("syslookup"));
        for (String name : new String[]{"denied", "watched"}) {
            // mapLibraryName adds the platform's prefix and suffix, for example libdenied.so on
            // Linux.
            Files.copy(library, work.resolve(System.mapLibraryName(name)));
        }
        final String denied = work.resolve(System.mapLibraryName("denied")).toString();
        final String watched = work.resolve(System.mapLibraryName("watched")).toString();
        writeRules(rule("library", "No denied", "load(\"" + denied + "\")", "protect"),
                   rule("library", "Watch", "load(\"" + watched + "\")", "detect"));
        // java.library.path points at work so the bare names "denied" and "watched" resolve to the
        // copies; each library is loaded once by path and once by name, and the last argument is a
        // class to initialize.
        final Run run = run(List.of("-Djava.library.path=" + work), List.of(LoadLibraries.class), denied, "denied", watched, "watched",
                            "java.awt.Color");
        // the detect rule makes a whitelist of the program's loads; the JDK's own libawt is not judged
        assertEquals(List.of("refused " + denied + ": Can't load library: " + denied, "refused denied: Can't load library: denied",
                             "loaded " + watched, "loaded watched", "initialized java.awt.Color"), lines(run.out()), run.err());
        final List<String> events = events();
        // Two events per rule: the load by path and the load by name reach the same file.
        assertEvents(events, 2, "|No denied|", "path=" + denied, "act=protect");
        assertEvents(events, 2, "|Watch|", "path=" + watched, "act=detect");
        // Four in all: the native library that java.awt.Color brings in adds none.
        assertEquals(4, events.size(), events.toString());
    }

    @Test
    void socketRulesRefuseOrLogBindConnectAndAccept() throws Exception {
        // Five free ports, each found by binding port 0 and closing again; the fifth has no rule
        // and is the control.
        final int[] ports = new int[5];
        for (int i = 0; i < ports.length; i++) {
            try (ServerSocket free = new ServerSocket(0)) {
                ports[i] = free.getLocalPort();
            }
        }
        // One rule per port: bind refused, connect refused, connect logged, accept refused.
        writeRules(rule("socket", "No bind", "bind(server: {address: \"127.0.0.1\", port: " + ports[0] + "})", "protect"),
                   rule("socket", "No connect", "connect(client: {address: \"127.0.0.1\", port: " + ports[1] + "})", "protect"),
                   rule("socket", "Watch connect", "connect(client: {address: \"127.0.0.1\", port: " + ports[2] + "})", "detect"),
                   rule("socket", "No accept", "accept(server: {address: \"127.0.0.1\", port: " + ports[3] + "})", "protect"));
        final Run run = run(Sockets.class, Arrays.stream(ports).mapToObj(Integer::toString).toArray(String[]::new));
        // Each refusal takes the form of an exception the operation can throw on its own; a
        // refused accept shows as a timeout, while the logged connect still gets through.
        assertEquals(List.of("bind " + ports[0] + " refused: java.net.BindException: Address already in use",
                             "connect " + ports[1] + " refused: java.io.IOException: Connection refused",
                             "accepted " + ports[2],
                             "accept " + ports[3] + " refused: java.net.SocketTimeoutException: Accept timed out",
                             "accepted " + ports[4]), lines(run.out()), run.err());
        final List<String> events = events();
        assertEvents(events, 1, "|No bind|", "localPort=" + ports[0], "act=protect");
        assertEvents(events, 1, "|No connect|", "remotePort=" + ports[1], "act=protect");
        assertEvents(events, 1, "|Watch connect|", "remotePort=" + ports[2], "act=detect");
        assertEvents(events, 1, "|No accept|", "localPort=" + ports[3], "act=protect");
        // One event per judged operation, four in all; ports[4] adds none.
        assertEquals(4, events.size(), events.toString());
    }

    @Test
    void dnsRuleRefusesOrLogsTheListedName() throws Exception {
        // The hosts file gives both names fixed addresses, so no DNS server is needed;
        // jdk.net.hosts.file names it relative to the working directory.
        Files.writeString(work.resolve("hosts"), "127.0.0.2 evil.example.com\n127.0.0.3 watched.example.com\n");
        writeRules(rule("dns", "No evil", "lookup(\"evil.example.com\")", "protect"),
                   rule("dns", "Watch", "lookup(\"*\")", "detect"));
        final Run run = run(List.of("-Djdk.net.hosts.file=hosts"), List.of(Lookups.class),
                            "evil.example.com", "watched.example.com", "127.0.0.4");
        // an IP literal needs no lookup and is not judged
        assertEquals(List.of("getByName evil.example.com refused: java.net.UnknownHostException: evil.example.com",
                             "getAllByName evil.example.com refused: java.net.UnknownHostException: evil.example.com",
                             "getByName watched.example.com 127.0.0.3", "getAllByName watched.example.com 127.0.0.3",
                             "getByName 127.0.0.4 127.0.0.4", "getAllByName 127.0.0.4 127.0.0.4"),
                     lines(run.out()), run.err());
        final List<String> events = events();
        // Each name is resolved through getByName and getAllByName, hence two events per rule.
        assertEvents(events, 2, "|No evil|", "hostname=evil.example.com", "act=protect");
        assertEvents(events, 2, "|Watch|", "hostname=watched.example.com", "act=detect");
        // Four in all, so evil.example.com, though also matched by "*", gives no Watch event.
        assertEquals(4, events.size(), events.toString());
    }

    @Test
    void deserializationHardeningRefusesOrLogsWhatReadObjectDoes() throws Exception {
        // Java deserialization hardening with both the rce and the dos checks on.
        final String declaration = "deserialize(java, rce: on, dos: on)";
        // DeserialMaxRead caps what deserialization may read; under this limit the big payload is
        // refused.
        final List<String> limit = List.of("-Doceanic.DeserialMaxRead=100000");
        writeRules(rule("marshal", "Gadget", declaration, "protect"));
        // Gadget deserializes one payload per argument and prints what happened.
        final Run refused = run(limit, List.of(Gadget.class), "exec", "property", "big", "exit");
        // The exit payload was refused, so the JVM ends normally.
        assertEquals(0, refused.exitCode(), refused.err());
        assertEquals(List.of("read exec refused: java.io.IOException: Cannot run program \"/bin/true\"",
                             "read property refused: java.io.IOException", "read big refused: java.io.IOException",
                             "read exit refused: java.io.IOException", "property null"), lines(refused.out()), refused.err());
        for (String method : new String[]{"java.lang.Runtime.exec()", "java.lang.System.setProperty()", "java.lang.Runtime.exit()",
                                          "java.io.ObjectInputStream.read()"}) {
            // One protect event per guarded method.
            assertEvents(events(), 1, "|Gadget|", "methodName=" + method, "act=protect");
        }

        // Deleted so the detect pass's events are not mixed with these.
        Files.delete(work.resolve("security.log"));
        writeRules(rule("marshal", "Gadget", declaration, "detect"));
        final Run logged = run(limit, List.of(Gadget.class), "exec", "property", "big", "exit");
        // In detect mode the exit payload runs Runtime.exit, so the child ends with 3 and prints
        // nothing after "read big".
        assertEquals(3, logged.exitCode(), logged.err());
        assertEquals(List.of("read exec", "read property", "read big"), lines(logged.out()), logged.err());
        for (String method : new String[]{"java.lang.Runtime.exec()", "java.lang.System.setProperty()", "java.lang.Runtime.exit()",
                                          "java.io.ObjectInputStream.read()"}) {
            // anyMatch rather than a count: each method only needs to be logged with act=detect.
            assertTrue(events().stream().anyMatch(e -> e.contains("methodName=" + method) && e.contains("act=detect")), method);
        }
    }

    @Test
    void xxeRuleRefusesExternalEntitiesOfTheJdkParsers() throws Exception {
        Files.writeString(work.resolve("secret.txt"), "secret");
        // Protect rule for external entities, with reference and expansion limits.
        writeRules(rule("marshal", "XXE", "xxe(reference: {limit: 100, expansion-limit: 10000})", "protect"));
        final Run run = run(ParseXml.class, "secret.txt");
        // The reason names the external file by its file: URI.
        final String reason = "The XML is using an external source: SYSTEM " + work.resolve("secret.txt").toFile().toURI();
        // the harmless DTDs parse; a ']' entity value and declarations split over reads hide no external entity
        assertEquals(List.of("dom refused: " + reason, "stax refused", "dom plain", "stax plain", "dom Hello World", "stax Hello World",
                             "dom named", "stax named", "dom refused: " + reason, "stax refused"), lines(run.out()), run.err());
        final List<String> events = events();
        // Four events with the same reason: the two stax refusals are logged like the dom ones
        // although stax prints no reason.
        assertEvents(events, 4, "|XXE|", "reason=" + reason, "act=protect");
        assertEquals(4, events.size(), events.toString());
    }

    @Test
    void sqlInjectionIsRefusedOrLoggedAndFailedAttemptsLogged() throws Exception {
        // Three values: a plain name, an always-true condition and an unknown column for the
        // failed-attempt case.
        try (OutputStream file = Files.newOutputStream(work.resolve("values.ser"));
             ObjectOutputStream out = new ObjectOutputStream(file)) {
            out.writeObject(new String[]{"bob", "x' OR '1'='1", "nosuchcolumn"});
        }
        // Queries is the class run; the H2 driver class goes into the list with it.
        final List<Class<?>> classes = List.of(Queries.class, org.h2.Driver.class);
        final String injected = "SELECT name FROM users WHERE name = 'x' OR '1'='1'";
        // The same condition through the note column: here the value comes back from the database,
        // the case covered by input(database).
        final String secondOrder = "SELECT name FROM users WHERE note = 'x' OR '1'='1'";
        // The probe fails with the driver's error code 42122 in both passes; protect leaves it
        // alone and the Probing rule logs it.
        final String probe = "refused: SELECT name FROM users ORDER BY nosuchcolumn: 42122";
        // Injection protects against successful injections of both sources; Probing only detects
        // failed attempts with deserialized input.
        writeRules(rule("sql", "Injection", "injection(successful-attempt)\nvendor(mysql)\ninput(deserialization, database)", "protect"),
                   "    sql(\"Probing\"):\n        injection(failed-attempt)\n        input(deserialization)\n        detect()\n    end sql\n");
        final Run refused = run(List.of(), classes, "values.ser");
        // A refused query reports 0 rows with its refusal; the plain name finds one row.
        assertEquals(List.of("1 rows: SELECT name FROM users WHERE name = 'bob' ", "refused: " + injected + ": 0", probe,
                             "refused: " + secondOrder + ": 0"), lines(refused.out()), refused.err());
        final List<String> events = events();
        // The first injection's event names its source and the vendor set in the rule.
        assertEvents(events, 1, "|Injection|", "taintSource=JAVA_DESERIALIZATION", "act=protect", "databaseVendor=mysql");
        assertEvents(events, 1, "|Injection|", "taintSource=DATABASE", "act=protect");
        // the driver's error code, the tainted part of the query masked
        assertEvents(events, 1, "|Probing|", "msg=Error Code: 42122 in 'SELECT name FROM users ORDER BY ____________'", "act=detect");
        // Three in all: two refused injections and the logged probe.
        assertEquals(3, events.size(), events.toString());

        Files.delete(work.resolve("security.log"));
        // Only the Injection rule, now in detect mode, so the probe is not logged.
        writeRules(rule("sql", "Injection", "injection(successful-attempt)\nvendor(mysql)\ninput(deserialization, database)", "detect"));
        final Run logged = run(List.of(), classes, "values.ser");
        // Unrefused, each always-true condition returns 2 rows.
        assertEquals(List.of("1 rows: SELECT name FROM users WHERE name = 'bob' ", "2 rows: " + injected, probe, "2 rows: " + secondOrder),
                     lines(logged.out()), logged.err());
        // Both injections are logged, none refused.
        assertEvents(events(), 2, "|Injection|", "act=detect");
    }

    @Test
    void patchRaisesAnExceptionAtTheCallItNamesAndLogsOverUdp() throws Exception {
        // 600 copies of é take 1200 bytes in UTF-8, more than one UDP packet of 1024 bytes may
        // carry.
        final String note = "é".repeat(600);
        // The first patch raises a SecurityException at the first Runtime.exec call in Shell.run
        // and carries the long note in its log metadata; the second names occurrence 2 in
        // runAgain, which the log below reports as beyond the count of 1.
        writeRules("""
                    patch("Block exec in run"):
                        function("agent/app/Shell.run(Ljava/lang/String;)I")
                        location(call: "java/lang/Runtime.exec([Ljava/lang/String;)Ljava/lang/Process;", occurrences: [1])
                        code(language: java): <%
                            public void patch(JavaFrame frame) {
                                frame.raiseException(new SecurityException("exec blocked"));
                            }
                        %>
                        metadata(log: {note: "NOTE"})
                    end patch
                    patch("Third exec"):
                        function("agent/app/Shell.runAgain(Ljava/lang/String;)I")
                        location(call: "java/lang/Runtime.exec([Ljava/lang/String;)Ljava/lang/Process;", occurrences: [2])
                        code(language: java): <%
                            public void patch(JavaFrame frame) {
                            }
                        %>
                    end patch
                """.replace("NOTE", note));
        // Ephemeral loopback port; the agent is pointed at it without a protocol prefix.
        try (DatagramSocket syslog = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // the patches compiled by the JDK's own compiler
            final Run run = run(List.of("-Doceanic.AgentEnvironment=patch", "-Doceanic.UseSystemCompiler=true",
                                        "-Dfile.encoding=UTF-8", "-Doceanic.log.mode=BOTH",
                                        "-Doceanic.log.host=127.0.0.1:" + syslog.getLocalPort()), List.of(Shell.class), "/bin/true");
            // run's exec is stopped by the patch; runAgain's patch is not linked, so the program
            // runs.
            assertEquals(List.of("run refused: exec blocked", "runAgain ended 0"), lines(run.out()), run.err());
            // BOTH mode also writes security.log.
            final String log = Files.readString(work.resolve("security.log"));
            // the link event with its note of over 1 KB, and the patch whose occurrence is never reached
            assertTrue(log.contains("|Block exec in run|Link Rule|") && log.contains(note), run.err());
            // A patch naming an occurrence past the last one is not applied and is logged with Low
            // severity.
            assertTrue(log.contains("|Third exec|Link Rule|Low|msg=occurrences [2] exceed the maximum occurrence count 1"), log);
            // over UDP the long event arrives in parts of at most 1 KB, each cut marked with "..."
            syslog.setSoTimeout(1_000);
            final StringBuilder received = new StringBuilder();
            try {
                while (true) {
                    // A 2048-byte buffer keeps an oversized packet whole, so the length check can
                    // see it.
                    final DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
                    syslog.receive(packet);
                    assertTrue(packet.getLength() <= 1024, "packet of " + packet.getLength());
                    // Each packet is decoded alone; the joined text must still show the cut marker
                    // right after an é.
                    received.append(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                }
            } catch (SocketTimeoutException e) {
                assertTrue(received.toString().contains("|Block exec in run|Link Rule|"), received.toString());
                assertTrue(received.toString().contains("é...\n"), received.toString());
            }
        }
    }
}
