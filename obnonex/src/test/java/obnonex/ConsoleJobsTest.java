/*
 * Runs WaitingReader in child JVMs started with the agent from a fresh install folder and checks
 * how the agent registers with, is authorized by and polls the management console, downloads rules
 * and reports events. Each test starts ManagementConsoleStub and ElasticsearchStub servers on
 * loopback, writes oceanic.properties pointing at them through install, and launches agents with
 * start. Agent collects the merged output on a thread, awaitOutput polls it, and finish closes the
 * program's input so WaitingReader returns and the JVM exits. Every agent and server is recorded
 * in agents and servers and stopped after each test, so a failed test leaves no process running.
 */
package obnonex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.net.ssl.SSLContext;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import agent.AgentProcess;
import agent.app.WaitingReader;
import stubs.ElasticsearchStub;
import stubs.ManagementConsoleStub;
import stubs.ManagementConsoleStub.Call;

/**
 * The management console jobs, each run as a user runs it: a child JVM started with the agent of an install
 * folder (aams.jar and core.jar of the build's install folder), talking to the console, portal and
 * Elasticsearch stand-ins of stubs/ on loopback.
 */
class ConsoleJobsTest {

    /**
     * The build names its install folder through oceanic.home; install copies the two jars from
     * it.
     */
    private static final File INSTALL = new File(System.getProperty("oceanic.home"));
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    /**
     * A rules file with no rule, for tests that only need the download to succeed.
     */
    private static final byte[] NO_RULES = "# no rules yet\n".getBytes(StandardCharsets.UTF_8);

    @TempDir
    Path temp;

    /**
     * Filled by start and emptied of life by stopAll.
     */
    private final List<Agent> agents = new ArrayList<>();
    /**
     * Stop actions of every server started through console and elasticsearch.
     */
    private final List<Runnable> servers = new ArrayList<>();

    @AfterEach
    void stopAll() {
        // Agents still running, such as those waiting in premain, are killed rather than finished.
        agents.forEach(agent -> agent.process.destroyForcibly());
        servers.forEach(Runnable::run);
    }

    // ===================
    // Jobs
    // ===================

    @Test
    void registrationStoresCredentialsAwaitsAssignmentDownloadsRulesAndIsReusedEncrypted() throws Exception {
        // Plain HTTP on an ephemeral loopback port.
        final ManagementConsoleStub console = console(null);
        final byte[] rules = protectingRules(temp.resolve("secret.txt"));
        console.rules(rules);
        // consoleProperties points the agent at both servers and turns TLS off.
        final Path home = install(consoleProperties(console, elasticsearch()));

        final Agent agent = start(home);
        agent.awaitOutput("AAMS Agent info: Registration successful. Assigned Instance id: 1.");
        // The instance now waits for assignment; WaitingReader has not printed "running", so its
        // main has not started.
        agent.awaitOutput("AAMS Agent info: Instance awaiting authorization. Visit Portal at http://127.0.0.1:" + console.port() + " ...");
        // Credentials are stored beside the jars and read back here as plain properties.
        final Properties instance = properties(home.resolve("instance.oceanic.properties"));
        assertEquals("1", instance.getProperty("oceanic.NodeId"));
        assertEquals(console.node(1).password(), instance.getProperty("oceanic.NodePassword"));
        assertFalse(agent.output().contains("running"), agent.output());

        // Assignment lets the waiting start go on to configuration and the rules download.
        console.assign(1);
        agent.awaitOutput("AAMS Agent info: Instance awaiting configuration update from Portal.");
        agent.awaitOutput("AAMS Agent info: Security Rules received and applied.");
        // WaitingReader prints the property named in start's command, showing the agent set
        // rules.local to the downloaded file.
        agent.awaitOutput("oceanic.rules.local=" + home.resolve("rules.armr").toRealPath());
        // The file holds exactly the bytes the console served.
        assertArrayEquals(rules, Files.readAllBytes(home.resolve("rules.armr")));
        assertEquals(0, agent.finish(), agent.output());

        // a second start reuses the stored credentials, here written encrypted
        final StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
        // The same password reaches the agent through oceanic.EncryptionPassword below, so it can
        // read the ENC(...) values.
        encryptor.setPassword("instance-key");
        Files.write(home.resolve("instance.oceanic.properties"), List.of(
                "oceanic.NodeId=ENC(" + encryptor.encrypt("1") + ")",
                "oceanic.NodePassword=ENC(" + encryptor.encrypt(console.node(1).password()) + ")"));
        // Calls of the first start are skipped by taking only those after this index.
        final int callsBefore = console.calls().size();
        final Agent again = start(home, "-Doceanic.EncryptionPassword=instance-key");
        again.awaitOutput("running");
        assertEquals(0, again.finish(), again.output());
        // With stored credentials there is no registration.
        assertFalse(again.output().contains("Registering"), again.output());
        // the rules are in step with the console: the core reads the same file again
        assertTrue(again.output().contains("oceanic.rules.local=" + home.resolve("rules.armr").toRealPath()), again.output());
        // Still one node at the console.
        assertEquals(1, console.nodes().size());
        final List<Call> calls = console.calls().subList(callsBefore, console.calls().size());
        assertFalse(calls.isEmpty());
        // Every call of the second start was accepted.
        calls.forEach(call -> assertEquals(200, call.status(), call.uri()));
    }

    @Test
    void sharedPropertiesGiveEachConcurrentProcessItsOwnInstanceFile() throws Exception {
        final ManagementConsoleStub console = console(null);
        console.rules(NO_RULES);
        // SharedProperties lets several agents share one install folder.
        final Path home = install(consoleProperties(console, elasticsearch(), "oceanic.SharedProperties=true"));

        // both stay in premain, waiting for the console to assign them
        start(home).awaitOutput("Assigned Instance id: 1.");
        // The second start in the same home gets id 2 while the first still waits; neither is
        // finished, and stopAll kills both.
        start(home).awaitOutput("Assigned Instance id: 2.");

        assertEquals("1", properties(home.resolve("instance.oceanic.properties")).getProperty("oceanic.NodeId"));
        // The second process writes its own instance2 file instead of overwriting the first's.
        assertEquals("2", properties(home.resolve("instance2.oceanic.properties")).getProperty("oceanic.NodeId"));
        assertEquals(console.node(2).password(), properties(home.resolve("instance2.oceanic.properties")).getProperty("oceanic.NodePassword"));
    }

    @Test
    void statusJobPollsAtTheConsoleIntervalTakesRuleChangesAndStopsWhenTheNodeIsDeleted() throws Exception {
        final ManagementConsoleStub console = console(null);
        // autoAssign skips the wait for assignment; pollInterval tells the agent to poll every
        // second.
        console.autoAssign(true);
        console.pollInterval(1);
        console.rules(NO_RULES);
        final Path home = install(consoleProperties(console, elasticsearch()));
        final Agent agent = start(home);
        agent.awaitOutput("running");
        assertArrayEquals(NO_RULES, Files.readAllBytes(home.resolve("rules.armr")));

        // the job's first poll follows its initial interval, then it polls every second as told
        final int atStart = statusCalls(console).size();
        // Three more status PUTs within 25 seconds.
        await(() -> statusCalls(console).size() >= atStart + 3, 25, "status polls");
        final List<Call> polls = statusCalls(console);
        // The third-last and last polls are two intervals apart: about 2000 ms at one second,
        // under the 4000 ms allowed.
        assertTrue(elapsedMillis(polls.get(polls.size() - 3), polls.get(polls.size() - 1)) < 4000);

        final byte[] changed = protectingRules(temp.resolve("secret.txt"));
        console.rules(changed);
        // readOrEmpty gives an empty array while the file is unreadable, so the wait goes on
        // instead of failing.
        await(() -> Arrays.equals(changed, readOrEmpty(home.resolve("rules.armr"))), 10, "changed rules in the rules file");

        // After deletion the console answers the next status call with 403.
        console.delete(1);
        await(() -> last(statusCalls(console)).status() == 403, 10, "status answered 403");
        final int afterDeletion = statusCalls(console).size();
        // Three seconds without a new PUT shows polling slowed after the 403.
        Thread.sleep(3000);
        assertEquals(afterDeletion, statusCalls(console).size(), "a deleted node polls hourly");
        assertEquals(0, agent.finish(), agent.output());
    }

    @Test
    void storedCredentialsTheConsoleRefusesHaltAndOnesItForgotRegisterAgain() throws Exception {
        final ManagementConsoleStub console = console(null);
        console.autoAssign(true);
        console.rules(NO_RULES);
        final Path home = install(consoleProperties(console, elasticsearch()));
        final Agent first = start(home);
        first.awaitOutput("running");
        assertEquals(0, first.finish(), first.output());

        // reset makes the console refuse the stored credentials; the start then ends with 1 before
        // main runs.
        console.reset(1);
        final Agent refused = start(home);
        assertEquals(1, refused.finish(), refused.output());
        assertTrue(refused.output().contains("AAMS Agent error: Invalid credentials. Controller was unable to authorize this Instance"),
                   refused.output());
        assertFalse(refused.output().contains("running"), refused.output());

        // forget makes the console no longer know the node, so the next start registers afresh as
        // id 2.
        console.forget(1);
        final Agent registered = start(home);
        registered.awaitOutput("AAMS Agent info: Registration successful. Assigned Instance id: 2.");
        registered.awaitOutput("running");
        assertEquals(0, registered.finish(), registered.output());
        // The new id replaces the old one in the instance file.
        assertEquals("2", properties(home.resolve("instance.oceanic.properties")).getProperty("oceanic.NodeId"));
    }

    @Test
    void consoleDownFailHaltsIgnoreStartsAndRetryKeepsTryingUntilItAnswers() throws Exception {
        // Nothing listens on this port until the console is started on it below.
        final int port = freePort();
        final Path home = install("oceanic.ControllerHost=127.0.0.1", "oceanic.ControllerPort=" + port,
                                  "oceanic.ControllerSecure=false", "oceanic.ElasticsearchHost=127.0.0.1",
                                  "oceanic.ElasticsearchPort=" + elasticsearch().port());

        // With no ControllerUnavailableAction the start fails with exit code 1 and main never
        // runs.
        final Agent failed = start(home);
        assertEquals(1, failed.finish(), failed.output());
        assertTrue(failed.output().contains("AAMS Agent error: Connection refused"), failed.output());
        assertFalse(failed.output().contains("running"), failed.output());

        // IGNORE reports the failure and runs the program unregistered.
        final Agent ignored = start(home, "-Doceanic.ControllerUnavailableAction=IGNORE");
        ignored.awaitOutput("running");
        assertTrue(ignored.output().contains("AAMS Agent error: Failure while trying to register an Agent: Connection refused"),
                   ignored.output());
        assertEquals(0, ignored.finish(), ignored.output());

        // RETRY runs the program and keeps trying to reach the console.
        final Agent retrying = start(home, "-Doceanic.ControllerUnavailableAction=RETRY");
        retrying.awaitOutput("AAMS Agent info: Portal is unavailable at present. Instance will try to reconnect later.");
        retrying.awaitOutput("running");
        // The console appears only now, on the port the agent keeps trying.
        final ManagementConsoleStub console = console(null, port);
        console.autoAssign(true);
        console.rules(NO_RULES);
        retrying.awaitOutput("AAMS Agent info: Registration successful. Assigned Instance id: 1.");
        retrying.awaitOutput("AAMS Agent info: Security Rules received and applied.");
        assertEquals(0, retrying.finish(), retrying.output());
    }

    /** Needs the complete core.jar: the downloaded rule protects the file, and the core reports it. */
    @Test
    void protectionEventReachesElasticsearchInLegacyAndV1Format() throws Exception {
        final Path secret = Files.writeString(temp.resolve("secret.txt"), "secret");
        final ManagementConsoleStub console = console(null);
        console.autoAssign(true);
        console.rules(protectingRules(secret));
        final ElasticsearchStub elasticsearch = elasticsearch();

        // read.file makes WaitingReader open the secret file, which the downloaded rule refuses.
        final Agent legacy = start(install(consoleProperties(console, elasticsearch)), "-Dread.file=" + secret);
        legacy.awaitOutput("read " + secret + ": java.io.FileNotFoundException");
        // protectionEvent returns null until a matching document arrives.
        await(() -> protectionEvent(elasticsearch, secret) != null, 15, "a legacy protection event document");
        final ElasticsearchStub.Document legacyEvent = protectionEvent(elasticsearch, secret);
        assertTrue(legacyEvent.index().startsWith("event-"), legacyEvent.index());
        // In the legacy format nodeId is a number, read back as Long; in V1 it is the string "2".
        assertEquals(1L, legacyEvent.source().get("nodeId"));
        assertTrue(((String) legacyEvent.source().get("message")).contains(secret.toString()), legacyEvent.source().toString());
        assertEquals(0, legacy.finish(), legacy.output());

        // Changes what the console reports before the second install starts; that agent's document
        // then carries eventVersion.
        console.versions(List.of(2L), List.of(1L));
        // A second install folder, so the agent registers again and becomes node 2.
        final Agent v1 = start(install(temp.resolve("home-v1"), consoleProperties(console, elasticsearch)), "-Dread.file=" + secret);
        v1.awaitOutput("read " + secret + ": java.io.FileNotFoundException");
        // The legacy document already matches, so protectionEvent never returns null here; the
        // wait ends when the newest match is a V1 document.
        await(() -> protectionEvent(elasticsearch, secret).source().containsKey("eventVersion"), 15, "a V1 protection event document");
        final JSONObject v1Event = protectionEvent(elasticsearch, secret).source();
        assertEquals("1", v1Event.get("eventVersion"));
        assertEquals("2", v1Event.get("nodeId"));
        // V1 keeps the path in a metadata object rather than in the message.
        assertEquals(secret.toString(), ((JSONObject) v1Event.get("metadata")).get("path"), v1Event.toString());
        assertEquals(0, v1.finish(), v1.output());
        // After the change the agent's console calls use the /api/2 paths.
        assertTrue(last(console.calls()).uri().startsWith("/api/2/agents/"), last(console.calls()).uri());
    }

    @Test
    void portalCallsAreSignedCarryTheOrgAndSendTheTokenBack() throws Exception {
        // TLS server on port 443 with the org and keys of portalProperties.
        final ManagementConsoleStub portal = portal();
        final byte[] rules = protectingRules(temp.resolve("secret.txt"));
        portal.rules(rules);
        final Path home = install(portalProperties());

        // The portal is trusted through the JVM's own trust store properties.
        final Agent agent = start(home, trustStoreOptions());
        agent.awaitOutput("running");
        assertEquals(0, agent.finish(), agent.output());
        assertArrayEquals(rules, Files.readAllBytes(home.resolve("rules.armr")));

        final List<Call> calls = portal.calls();
        // Order of the first five calls: registration, two status calls, the rules download and an
        // events check.
        assertEquals(List.of("POST /api/2/agents", "PUT /api/2/agents/status", "PUT /api/2/agents/status",
                             "GET /api/2/agents/file/jvc.rules", "HEAD /events/2"),
                     calls.subList(0, 5).stream().map(call -> call.method() + ' ' + call.uri()).toList());
        for (Call call : calls) {
            // the portal stand-in answers 200 only to a valid signature, org and (rules, events) token
            assertEquals(200, call.status(), call.uri());
            // Every call is signed, its credential naming the access key.
            assertTrue(call.header("Authorization").startsWith("AWS4-HMAC-SHA256 Credential=portal-access/"), call.uri());
            assertEquals("org-1", call.header("X-WTK-OrgId"), call.uri());
        }
        assertEquals("", calls.get(0).header("X-WTK-Auth"));
        // Registration sends an empty X-WTK-Auth; the first status call sends Basic auth of
        // "id:password", here "1:" and node 1's password, Base64 encoded.
        assertEquals("Basic " + Base64.getEncoder().encodeToString(("1:" + portal.node(1).password()).getBytes(StandardCharsets.UTF_8)),
                     calls.get(1).header("X-WTK-Auth"));
        // No token on registration; the rules download carries a Bearer token.
        assertNull(calls.get(0).header("X-WTK-Token"));
        assertTrue(calls.get(3).header("X-WTK-Token").startsWith("Bearer "), calls.get(3).header("X-WTK-Token"));
    }

    /** Needs the complete core.jar: the downloaded rule protects the file, and the core reports it. */
    @Test
    void protectionEventReachesThePortalGzippedAndSigned() throws Exception {
        final Path secret = Files.writeString(temp.resolve("secret.txt"), "secret");
        final ManagementConsoleStub portal = portal();
        portal.rules(protectingRules(secret));

        final Agent agent = start(install(portalProperties()), trustStoreOptions("-Dread.file=" + secret));
        agent.awaitOutput("read " + secret + ": java.io.FileNotFoundException");
        await(() -> !portal.events().isEmpty(), 15, "an event at the portal");
        // The first POST to the events path is the event upload.
        final Call post = portal.calls().stream().filter(call -> call.method().equals("POST") && call.uri().equals("/events/2"))
                                .findFirst().orElseThrow();
        assertEquals(200, post.status());
        // The event body is sent gzip compressed.
        assertEquals("gzip", post.header("Content-Encoding"));
        assertTrue(post.header("X-WTK-Token").startsWith("Bearer "));
        // The portal receives events in version 1 format.
        assertEquals("1", portal.events().get(0).get("eventVersion"));
        assertEquals(0, agent.finish(), agent.output());
    }

    @Test
    void relayForwardsToTheTlsConsoleAndEndsWithTheAgentUnlessDaemon() throws Exception {
        // TLS with a self-signed certificate; its trust store is written into temp.
        final ManagementConsoleStub console = console(ManagementConsoleStub.selfSignedTls(temp));
        console.autoAssign(true);
        console.rules(NO_RULES);
        // Free port on which the relay is to listen.
        final int relayPort = freePort();
        // an install folder whose path holds a space
        final Path home = install(temp.resolve("relay home"),
                                  "oceanic.ControllerHost=127.0.0.1", "oceanic.ControllerPort=" + console.port(),
                                  "oceanic.ControllerRelay=true", "oceanic.ControllerRelayPort=" + relayPort,
                                  "oceanic.ElasticsearchHost=127.0.0.1", "oceanic.ElasticsearchPort=" + elasticsearch().port());

        // the relay trusts the console through the trust store
        final Agent agent = start(home, "-Doceanic.trustStore=" + temp.resolve(ManagementConsoleStub.TRUST_STORE),
                                  "-Doceanic.trustStorePassword=" + ManagementConsoleStub.STORE_PASSWORD,
                                  "-Doceanic.ShowStart=true", "-Doceanic.debug.mc=true");
        agent.awaitOutput("running");
        // The relay runs as a child process of the agent and is found by its main class.
        final ProcessHandle relay = relayOf(agent);
        // debug.mc logs the agent's requests: it posts to the relay on localhost, not to the
        // console.
        assertTrue(agent.output().contains("HTTP POST url = http://localhost:" + relayPort + "/api/nodes"), agent.output());
        // The relay forwards with the console's own address in Host.
        assertEquals("127.0.0.1:" + console.port(), console.calls().get(0).header("Host"));
        assertEquals(200, last(console.calls()).status());
        assertEquals(0, agent.finish(), agent.output());
        // The relay ends with the agent; get throws if it still runs after ten seconds.
        relay.onExit().get(10, TimeUnit.SECONDS);

        // a daemon relay that checks no certificate outlives the agent
        final int callsBefore = console.calls().size();
        // No trust store this time: certificate validation is off, and the relay starts as a
        // daemon.
        final Agent daemon = start(home, "-Doceanic.ControllerSSLCertificateValidation=false", "-Doceanic.ControllerRelayDaemon=true");
        daemon.awaitOutput("running");
        final ProcessHandle daemonRelay = relayOf(daemon);
        try {
            assertEquals(0, daemon.finish(), daemon.output());
            // The daemon relay forwarded this start's calls.
            assertTrue(console.calls().size() > callsBefore);
            Thread.sleep(1000);
            assertTrue(daemonRelay.isAlive(), "the daemon relay outlives the agent");

            // bytes after the headers pass unchanged: a body that is no UTF-8, then a second request
            try (Socket agentSide = new Socket(LOOPBACK, relayPort)) {
                // Content-Length 2 makes exactly two body bytes precede the next request.
                final String post = "POST /first HTTP/1.1\r\nHost: localhost:" + relayPort + "\r\nContent-Length: 2\r\n\r\n";
                final byte[] requests = (post + "\u00ff\u00feGET /second HTTP/1.1\r\nHost: x\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1);
                agentSide.getOutputStream().write(requests);
                // The second request reaching the console shows the body passed at its exact
                // length.
                await(() -> console.calls().stream().anyMatch(call -> (call.method() + ' ' + call.uri()).equals("GET /second")), 10,
                      () -> "GET /second in " + console.calls());
            }
            // with the console down, the relay closes the agent's connection
            console.stop();
            try (Socket agentSide = new Socket(LOOPBACK, relayPort)) {
                agentSide.setSoTimeout(5000);
                // -1 means the relay closed the connection; silence past five seconds would throw
                // instead.
                assertEquals(-1, agentSide.getInputStream().read());
            }
        } finally {
            // The daemon outlives the agent and is not in agents, so it is killed here.
            daemonRelay.destroy();
        }
    }

    @Test
    void tlsConsoleIsReachedThroughTheTrustStoreOrWithoutCertificateValidation() throws Exception {
        final ManagementConsoleStub console = console(ManagementConsoleStub.selfSignedTls(temp));
        console.autoAssign(true);
        console.rules(NO_RULES);
        final Path home = install("oceanic.ControllerHost=127.0.0.1", "oceanic.ControllerPort=" + console.port(),
                                  "oceanic.ElasticsearchHost=127.0.0.1", "oceanic.ElasticsearchPort=" + elasticsearch().port());

        // No trust store with validation on: the TLS connection to the self-signed console fails,
        // the start ends with 1, and no node registers.
        final Agent untrusted = start(home);
        assertEquals(1, untrusted.finish(), untrusted.output());
        assertTrue(console.nodes().isEmpty());

        final Agent trusting = start(home, "-Doceanic.trustStore=" + temp.resolve(ManagementConsoleStub.TRUST_STORE),
                                     "-Doceanic.trustStorePassword=" + ManagementConsoleStub.STORE_PASSWORD);
        trusting.awaitOutput("running");
        assertEquals(0, trusting.finish(), trusting.output());

        // Forgetting node 1 makes the next start register, so registration must succeed without
        // certificate checks.
        console.forget(1);
        // the program's own connections keep their certificate checks
        final String url = "https://127.0.0.1:" + console.port() + "/";
        // The console connection skips certificate checks while read.file makes the program open
        // an https URL on the same server.
        final Agent unchecked = start(home, "-Doceanic.ControllerSSLCertificateValidation=false", "-Dread.file=" + url);
        unchecked.awaitOutput("AAMS Agent info: Registration successful. Assigned Instance id: 2.");
        // The program's own HTTPS connection still rejects the self-signed certificate.
        unchecked.awaitOutput("read " + url + ": javax.net.ssl.SSLHandshakeException");
        unchecked.awaitOutput("running");
        assertEquals(0, unchecked.finish(), unchecked.output());
    }

    // ===================
    // Stand-ins and agents
    // ===================

    private ManagementConsoleStub console(SSLContext tls) throws IOException {
        // Port 0 picks an ephemeral port; port() reports the one chosen.
        return console(tls, 0);
    }

    private ManagementConsoleStub console(SSLContext tls, int port) throws IOException {
        final ManagementConsoleStub console = new ManagementConsoleStub(new InetSocketAddress(LOOPBACK, port), tls);
        // Registered so stopAll stops it even when the test fails.
        servers.add(console::stop);
        return console;
    }

    /** The portal's port is fixed at 443 by the agent. */
    private ManagementConsoleStub portal() throws Exception {
        // The portal expects the org and keys that portalProperties gives the agent, and checks
        // signatures and headers against them.
        final ManagementConsoleStub portal = console(ManagementConsoleStub.selfSignedTls(temp), 443)
                .portal("org-1", "portal-access", "portal-secret");
        portal.autoAssign(true);
        return portal;
    }

    private ElasticsearchStub elasticsearch() throws IOException {
        final ElasticsearchStub elasticsearch = new ElasticsearchStub(new InetSocketAddress(LOOPBACK, 0));
        servers.add(elasticsearch::stop);
        return elasticsearch;
    }

    private static String[] consoleProperties(ManagementConsoleStub console, ElasticsearchStub elasticsearch, String... more) {
        // ControllerSecure=false selects plain HTTP; extra properties follow the defaults.
        final List<String> properties = new ArrayList<>(List.of(
                "oceanic.ControllerHost=127.0.0.1", "oceanic.ControllerPort=" + console.port(), "oceanic.ControllerSecure=false",
                "oceanic.ElasticsearchHost=127.0.0.1", "oceanic.ElasticsearchPort=" + elasticsearch.port()));
        properties.addAll(Arrays.asList(more));
        return properties.toArray(new String[0]);
    }

    private static String[] portalProperties() {
        return new String[]{"oceanic.ControllerHost=localhost", "oceanic.OrgId=org-1",
                            "oceanic.accessKey=portal-access", "oceanic.secretKey=portal-secret"};
    }

    /** The JVM trusts the portal stand-in's certificate (a portal connection takes no trustStore property). */
    private String[] trustStoreOptions(String... more) {
        // Passed as JVM options so the child trusts the portal's self-signed certificate.
        final List<String> options = new ArrayList<>(List.of(
                "-Djavax.net.ssl.trustStore=" + temp.resolve(ManagementConsoleStub.TRUST_STORE),
                "-Djavax.net.ssl.trustStorePassword=" + ManagementConsoleStub.STORE_PASSWORD));
        options.addAll(Arrays.asList(more));
        return options.toArray(new String[0]);
    }

    /** The newest document that reports a protection of the file, in the legacy or in the V1 format. */
    private static ElasticsearchStub.Document protectionEvent(ElasticsearchStub elasticsearch, Path file) {
        // Scanned from the newest document back, so the latest match wins.
        final List<ElasticsearchStub.Document> documents = new ArrayList<>(elasticsearch.documents());
        for (int i = documents.size() - 1; i >= 0; i--) {
            final JSONObject source = documents.get(i).source();
            final Object metadata = source.get("metadata");
            if (String.valueOf(source.get("message")).contains("path=" + file)
                || metadata instanceof JSONObject && file.toString().equals(((JSONObject) metadata).get("path"))) {
                return documents.get(i);
            }
        }
        // No match yet; callers poll until there is one.
        return null;
    }

    /** A rules file whose one rule protects reads of the file. */
    private static byte[] protectingRules(Path file) {
        // Requires language 2.6 and uses the numeric severity 7.
        return ("app(\"Console test\", version: 1):\n"
                + "    requires(version: 2.6)\n"
                + "    filesystem(\"Deny secret reads\"):\n"
                + "        read(\"" + file + "\")\n"
                + "        protect(message: \"secret read blocked\", severity: 7)\n"
                + "    end filesystem\n"
                + "end app\n").getBytes(StandardCharsets.UTF_8);
    }

    private Path install(String... properties) throws IOException {
        return install(temp.resolve("home"), properties);
    }

    /** An install folder of its own: the build's aams.jar and core.jar and the given oceanic.properties. */
    private static Path install(Path home, String... properties) throws IOException {
        // Files.copy below fails if a jar is already there, so each home folder can be installed
        // once per test, which is why the V1 run uses home-v1.
        Files.createDirectories(home);
        for (String jar : new String[]{"aams.jar", "core.jar"}) {
            Files.copy(new File(INSTALL, jar).toPath(), home.resolve(jar));
        }
        // One property per line.
        Files.write(home.resolve("oceanic.properties"), List.of(properties));
        return home;
    }

    private Agent start(Path home, String... options) throws Exception {
        // The command uses the home's own aams.jar; "oceanic.rules.local" is handed to
        // WaitingReader, which prints it as name=value.
        final List<String> command = AgentProcess.command(home.resolve("aams.jar").toFile(), Arrays.asList(options),
                                                          List.of(WaitingReader.class), "oceanic.rules.local");
        // All starts of a test share this working directory; createDirectories accepts one that
        // exists.
        final Path workingDirectory = Files.createDirectories(temp.resolve("work"));
        // Standard error is merged into standard output, so one reader thread collects everything.
        final Agent agent = new Agent(new ProcessBuilder(command).directory(workingDirectory.toFile()).redirectErrorStream(true).start());
        agents.add(agent);
        return agent;
    }

    private static ProcessHandle relayOf(Agent agent) {
        // Only direct children are searched; a child whose command line is unavailable counts as
        // not matching.
        final Optional<ProcessHandle> relay = agent.process.children()
                .filter(child -> child.info().commandLine().orElse("").contains("obnonex.relay.Relay")).findFirst();
        // Fails with the agent's output when no relay is found.
        assertTrue(relay.isPresent(), agent.output());
        return relay.get();
    }

    /** A child JVM under the agent, its two output streams read together as they come. */
    private static final class Agent {
        private final Process process;
        /**
         * StringBuffer because the reader thread appends while the test thread reads.
         */
        private final StringBuffer output = new StringBuffer();
        private final Thread reader;

        Agent(Process process) {
            this.process = process;
            reader = new Thread(() -> {
                try (Reader in = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)) {
                    final char[] buffer = new char[4096];
                    // Reads until end of stream, when the process has closed its output.
                    for (int count; (count = in.read(buffer)) >= 0; ) {
                        output.append(buffer, 0, count);
                    }
                } catch (IOException ended) {
                    // the process is gone
                }
            });
            reader.start();
        }

        String output() {
            return output.toString();
        }

        void awaitOutput(String text) throws InterruptedException {
            // Waits up to 60 seconds; the failure message holds the whole output so far.
            await(() -> output().contains(text), 60, () -> "output \"" + text + "\" in:\n" + output);
        }

        /** Ends the program's input, so it returns from main, and waits for the JVM to end. */
        int finish() throws Exception {
            // WaitingReader reads its input until it ends, so closing it lets main return.
            process.getOutputStream().close();
            assertTrue(process.waitFor(30, TimeUnit.SECONDS), "the JVM did not end:\n" + output);
            // Waits for the reader to take the last output before the caller inspects it.
            reader.join(5000);
            return process.exitValue();
        }
    }

    // ===================
    // Helpers
    // ===================

    private static void await(BooleanSupplier condition, int seconds, String what) throws InterruptedException {
        await(condition, seconds, () -> what);
    }

    private static void await(BooleanSupplier condition, int seconds, Supplier<String> what) throws InterruptedException {
        // nanoTime is monotonic, so clock changes cannot shorten or stretch the wait.
        final long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (!condition.getAsBoolean()) {
            // The condition is always tested at least once; a false result after the deadline
            // fails the test, and tries are 100 ms apart.
            assertTrue(System.nanoTime() < end, () -> "timed out waiting for " + what.get());
            Thread.sleep(100);
        }
    }

    private static List<Call> statusCalls(ManagementConsoleStub console) {
        // Status calls are the console's PUT requests.
        return console.calls().stream().filter(call -> call.method().equals("PUT")).toList();
    }

    private static long elapsedMillis(Call first, Call last) {
        return last.receivedMillis() - first.receivedMillis();
    }

    private static <T> T last(List<T> list) {
        // Throws on an empty list.
        return list.get(list.size() - 1);
    }

    private static byte[] readOrEmpty(Path file) {
        try {
            return Files.readAllBytes(file);
        } catch (IOException e) {
            // A missing or unreadable file reads as empty, which never equals a non-empty rules
            // file.
            return new byte[0];
        }
    }

    private static Properties properties(Path file) throws IOException {
        final Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            properties.load(in);
        }
        return properties;
    }

    private static int freePort() throws IOException {
        // The socket closes on return, leaving the port free for a server started on it later or
        // as a port nothing listens on.
        try (ServerSocket socket = new ServerSocket(0, 1, LOOPBACK)) {
            return socket.getLocalPort();
        }
    }
}
