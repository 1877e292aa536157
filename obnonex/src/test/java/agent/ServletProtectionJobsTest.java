/*
 * Runs one child JVM with the servlet application under the agent, using a rules file in a
 * temporary working directory. The child's first output line gives the port, and each test sends
 * it requests with HttpURLConnection, then checks the response and polls security.log for the
 * rule's event. The tests share that process, its work directory and base. That is safe because
 * each rule is scoped to URIs that only one test uses, or applies everywhere without side effects.
 * The one test that swaps the rules restores RULES in a finally block, so later tests see the
 * original rules again.
 */
package agent;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;

import org.eclipse.jetty.http.HttpField;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.Callback;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import agent.app.ServletApp;

/**
 * The agent's HTTP protections, each run as a user runs it: one Jetty application (agent.app.ServletApp)
 * under the agent with a rules file covering every feature on URIs of its own, sent requests with
 * HttpURLConnection.
 */
class ServletProtectionJobsTest {

    private static final String RULES = """
            app("Servlet jobs"):
                requires(version: 2.8)
                http("XSS"):
                    request("/html/xss")
                    xss(policy: strict)
                    input(http)
                    protect(message: "XSS blocked")
                end http
                http("XSS watch"):
                    request("/html/xss-detect")
                    xss(policy: strict)
                    input(http)
                    detect(message: "XSS seen")
                end http
                http("Same origin"):
                    request("/echo/origin")
                    csrf(same-origin, hosts: ["partner.example:8443"])
                    protect(message: "foreign origin")
                end http
                http("Tokens"):
                    csrf(synchronized-tokens, method: [post], exclude: ["/echo/*"])
                    protect(message: "bad token")
                end http
                http("Ids"):
                    request("/echo/valid")
                    validate(parameters: ["q"], matchers: [integer-positive])
                    protect(message: "invalid id")
                end http
                http("Ids watch"):
                    request("/echo/valid-detect")
                    validate(parameters: "q", matchers: [integer-positive])
                    detect(message: "invalid id seen")
                end http
                http("Methods"):
                    request("/echo/method")
                    validate(method: [get])
                    protect(message: "method refused")
                end http
                http("Headers"):
                    set-headers("X-Frame-Options": "DENY", "X-Content-Type-Options": "nosniff")
                    protect(message: "header set", log: off)
                end http
                http("Redirects"):
                    open-redirect()
                    input(http)
                    protect(message: "redirect refused")
                end http
                http("Fixation"):
                    session-fixation()
                    protect(message: "fixation")
                end http
                sanitization("Sanitize"):
                    request("/echo/sanitize")
                    protect(message: "attack")
                end sanitization
                sanitization("Sanitize watch"):
                    request("/echo/sanitize-detect")
                    detect(message: "attack seen")
                end sanitization
            end app
            """;

    /** Rules that the application reloads in place of RULES: the injection rules alone, with their own input. */
    private static final String INJECTION_RULES = """
            app("Servlet jobs"):
                requires(version: 2.8)
                http("Header CRLF"):
                    request("/header")
                    header-injection(headers)
                    input(http)
                    protect(message: "header injection")
                end http
                http("Cookie CRLF"):
                    request("/cookie")
                    header-injection(cookies)
                    input(http)
                    protect(message: "cookie injection")
                end http
            end app
            """;

    /**
     * Serves as both the XSS and the sanitization payload; tests check whether it survives in the
     * echoed body.
     */
    private static final String SCRIPT = "<script>alert(1)</script>";
    /**
     * A value whose line break would start a new Set-Cookie header line if it reached a response
     * header unchanged.
     */
    private static final String CRLF = "a\r\nSet-Cookie: x=1";

    /**
     * Static so that it lives for the whole class. It is the child's working directory and holds
     * rules.armr, stderr.txt and security.log.
     */
    @TempDir
    static Path work;
    /**
     * Set once by startApplication; every request URL is built from base.
     */
    private static Process app;
    private static String base;

    /** Status, body and connection (for the headers) of an answered request. */
    private record Response(int status, String body, HttpURLConnection connection) {
        /**
         * Returns null when the response lacks the header; several tests assert on that null.
         */
        String header(String name) {
            return connection.getHeaderField(name);
        }

        /** The session cookie set by the response, as name=value. */
        String sessionCookie() {
            // Cuts the attributes off at the first ';', so "JSESSIONID=abc;Path=/" becomes
            // "JSESSIONID=abc", which can be sent back as a Cookie request header.
            final String cookie = header("Set-Cookie");
            return cookie == null ? null : cookie.substring(0, cookie.indexOf(';'));
        }
    }

    @BeforeAll
    static void startApplication() throws Exception {
        // Written before the child starts, into its working directory.
        Files.writeString(work.resolve("rules.armr"), RULES);
        final File stderr = work.resolve("stderr.txt").toFile();
        // The log file name is relative, so it lands in work, where assertEvent reads it. An
        // autoreload interval of 1 lets reload see a rewritten rules file quickly. The class list
        // puts ServletApp first as the main class; each further class only adds its jar or folder
        // to the class path.
        app = AgentProcess.start(work, stderr, true, List.of("-Doceanic.log.file=security.log", "-Doceanic.rules.autoreload=true",
                                                             "-Doceanic.rules.autoreload.interval=1"),
                                 List.of(ServletApp.class, Server.class, ServletContextHandler.class, ConstraintSecurityHandler.class,
                                         HttpServlet.class, HttpField.class, EndPoint.class, Callback.class));
        // The child prints "port N" first. The line is null if the child ended before printing,
        // and the assertion then shows its standard error.
        final String line = new BufferedReader(new InputStreamReader(app.getInputStream(), UTF_8)).readLine();
        assertNotNull(line, () -> AgentProcess.read(stderr.toPath()));
        base = "http://127.0.0.1:" + line.substring("port ".length());
    }

    @AfterAll
    static void stopApplication() throws Exception {
        // Ends the child's input, waits up to 30 seconds, and then kills it if it is still
        // running.
        app.getOutputStream().close();
        if (!app.waitFor(30, TimeUnit.SECONDS)) {
            app.destroyForcibly();
        }
    }

    /**
     * The headers array alternates names and values, for example "Cookie", session, "Referer",
     * url, so its length must be even.
     */
    private static Response send(String method, String path, String form, String... headers) throws Exception {
        final HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        // Redirects are not followed, so the test can read the Location header of the redirect
        // itself.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        for (int i = 0; i < headers.length; i += 2) {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        if (form != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(UTF_8));
            }
        }
        final int status = connection.getResponseCode();
        // Responses of 400 and above have their body on the error stream, for example the 403 text
        // "CSRF token validation failed". A null stream gives an empty body.
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new Response(status, in == null ? "" : new String(in.readAllBytes(), UTF_8), connection);
        }
    }

    private static Response get(String path, String q, String... headers) throws Exception {
        // Encoding q lets SCRIPT and CRLF reach the application intact as parameter q.
        return send("GET", path + "?q=" + URLEncoder.encode(q, UTF_8), null, headers);
    }

    private static Response post(String path, String form, String... headers) throws Exception {
        return send("POST", path, form, headers);
    }

    /** Writes the rules file and waits until the application has reloaded it, as the request check tells. */
    private static void reload(String rules, Callable<Boolean> reloaded) throws Exception {
        // The check must be a request whose outcome differs under the new rules. It is polled
        // every 200 ms, and the test fails after 20 seconds.
        Files.writeString(work.resolve("rules.armr"), rules);
        final long deadline = System.currentTimeMillis() + 20_000;
        while (!reloaded.call()) {
            assertTrue(System.currentTimeMillis() < deadline, "rules not reloaded");
            Thread.sleep(200);
        }
    }

    /** Waits for the event of the rule, with the action, that holds the given texts. */
    private static void assertEvent(String rule, String action, String... texts) throws Exception {
        // A matching line holds "|rule|Execute Rule|", "act=action" and every text. The bars keep
        // "XSS" from matching lines of "XSS watch". The do-while checks at least once, then polls
        // every 100 ms for up to 10 seconds.
        final Path log = work.resolve("security.log");
        final long deadline = System.currentTimeMillis() + 10_000;
        do {
            if (Files.exists(log) && Files.readAllLines(log).stream().anyMatch(
                    line -> line.contains("|" + rule + "|Execute Rule|") && line.contains("act=" + action)
                            && Arrays.stream(texts).allMatch(line::contains))) {
                return;
            }
            Thread.sleep(100);
        } while (System.currentTimeMillis() < deadline);
        // The message carries the whole log, or the exception from reading it, to show which
        // events did occur.
        throw new AssertionError("no " + action + " event of " + rule + " with " + Arrays.toString(texts) + " in\n" + AgentProcess.read(log));
    }

    @Test
    void taintedHtmlEndsTheOutputWhereHarmlessTextPasses() throws Exception {
        // Harmless text is echoed as <p>hello</p>. Under protect the script never reaches the
        // body, and the logged payload shows the page written up to the script. The detect rule
        // leaves the body intact and only logs.
        assertTrue(get("/html/xss", "hello").body().contains("<p>hello</p>"));
        assertFalse(get("/html/xss", SCRIPT).body().contains(SCRIPT));
        assertEvent("XSS", "protect", "payload=<html><body><p>" + SCRIPT);
        assertTrue(get("/html/xss-detect", SCRIPT).body().contains("<p>" + SCRIPT + "</p>"));
        assertEvent("XSS watch", "detect", SCRIPT);
    }

    @Test
    void postFromForeignOriginLosesItsParameters() throws Exception {
        // The first GET opens a session, whose cookie goes with each POST. A foreign Referer does
        // not refuse the request; it removes the parameter, so the echo reads q=null.
        final String session = get("/echo/origin", "1").sessionCookie();
        final String referer = base + "/echo/page";
        assertTrue(post("/echo/origin", "q=2", "Cookie", session, "Referer", referer).body().startsWith("q=2 "));
        assertTrue(post("/echo/origin", "q=3", "Cookie", session, "Referer", "http://evil.example/page").body().startsWith("q=null "));
        assertEvent("Same origin", "protect", "reason=Source origin does not match target origin", "http://evil.example/page");
        // a listed host with a port takes that port only
        assertTrue(post("/echo/origin", "q=4", "Cookie", session, "Referer", "https://partner.example:8443/page").body().startsWith("q=4 "));
        // The listed host is partner.example:8443, so the same host on port 9443 counts as
        // foreign.
        assertTrue(post("/echo/origin", "q=5", "Cookie", session, "Referer", "https://partner.example:9443/page").body().startsWith("q=null "));
    }

    @Test
    void formsGetTheTokenThatPostsMustSend() throws Exception {
        final Response page = get("/html/form", "x");
        // The agent adds the hidden token field to the page's form; the group captures its value.
        final Matcher token = Pattern.compile("<input type=\"hidden\" name=\"_X-CSRF-TOKEN\" value=\"([^\"]+)\" />").matcher(page.body());
        assertTrue(token.find(), page.body());
        final String session = page.sessionCookie();
        // A missing token and a wrong token both get 403 with the same message.
        for (String form : new String[]{"q=1", "q=1&_X-CSRF-TOKEN=wrong"}) {
            final Response refused = post("/html/form", form, "Cookie", session);
            assertEquals(403, refused.status());
            assertTrue(refused.body().contains("CSRF token validation failed"), refused.body());
        }
        assertEvent("Tokens", "protect");
        // The captured token is sent with the same session cookie as the page that held it.
        final Response passed = post("/html/form", "q=1&_X-CSRF-TOKEN=" + token.group(1), "Cookie", session);
        assertEquals(200, passed.status());
        assertTrue(passed.body().contains("<p>1</p>"), passed.body());
    }

    @Test
    void invalidValuesAreRemovedOrLoggedAndInvalidMethodsRefused() throws Exception {
        // Under integer-positive, 12 passes. Under protect, abc is removed so q reads null; under
        // detect, abc is kept and only logged.
        assertTrue(get("/echo/valid", "12").body().startsWith("q=12 "));
        assertTrue(get("/echo/valid", "abc").body().startsWith("q=null "));
        assertEvent("Ids", "protect", "parameters=q", "value=abc");
        assertTrue(get("/echo/valid-detect", "abc").body().startsWith("q=abc "));
        assertEvent("Ids watch", "detect", "parameters=q", "value=abc");
        assertTrue(get("/echo/method", "1").body().startsWith("q=1 "));
        // A POST to this GET-only URI comes back with an empty body; the status is not checked.
        assertEquals("", post("/echo/method", "q=1").body());
        assertEvent("Methods", "protect", "value=POST");
    }

    @Test
    void responsesCarryTheConfiguredHeaders() throws Exception {
        // /echo/any matches no request-scoped rule, so these headers come from the unscoped
        // Headers rule.
        final Response response = get("/echo/any", "1");
        assertEquals("DENY", response.header("X-Frame-Options"));
        assertEquals("nosniff", response.header("X-Content-Type-Options"));
    }

    @Test
    void redirectToTaintedForeignHostIsRefused() throws Exception {
        // A tainted redirect to a foreign host gets 403 with no Location. A local path passes, and
        // its Location comes back absolute, as base plus the path.
        final Response refused = get("/redirect", "http://evil.example/x");
        assertEquals(403, refused.status());
        assertNull(refused.header("Location"));
        assertEvent("Redirects", "protect", "redirectLocation=http://evil.example/x");
        assertEquals(base + "/echo/x", get("/redirect", "/echo/x").header("Location"));
    }

    @Test
    void taintedLineBreaksDropTheHeaderOrCookie() throws Exception {
        // no other rule turns HTTP tainting on: the injection rules do it for their input
        reload(INJECTION_RULES, () -> get("/header", CRLF).header("X-Echo") == null);
        try {
            assertEquals("fine", get("/header", "fine").header("X-Echo"));
            assertEvent("Header CRLF", "protect", "componentType=response-header-value", "componentName=X-Echo");
            assertEquals("echo=fine", get("/cookie", "fine").header("Set-Cookie"));
            final Response dropped = get("/cookie", CRLF);
            // Only the cookie is dropped; the response itself still succeeds with 200.
            assertEquals(200, dropped.status());
            assertNull(dropped.header("Set-Cookie"));
            assertEvent("Cookie CRLF", "protect", "componentType=http-cookie-value", "componentName=echo");
        } finally {
            // The XSS rule exists only in RULES, so a stripped script shows RULES is active again.
            reload(RULES, () -> !get("/html/xss", SCRIPT).body().contains(SCRIPT));
        }
    }

    @Test
    void loginChangesTheSessionId() throws Exception {
        final String session = get("/echo/any", "1").sessionCookie();
        // Basic credentials are the Base64 of "user:secret".
        final String basic = "Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes(UTF_8));
        final Response login = get("/login", "1", "Cookie", session, "Authorization", basic);
        assertEquals(200, login.status());
        final String renewed = login.sessionCookie();
        assertNotNull(renewed);
        assertNotEquals(session, renewed);
        // The body ends with "session=<id>", and 8 is the length of "session=". For a body
        // "...session=abc", the renewed cookie must start with "JSESSIONID=abc".
        assertTrue(renewed.startsWith("JSESSIONID=" + login.body().substring(login.body().indexOf("session=") + 8)), renewed);
    }

    @Test
    void attackPayloadsAreDroppedOrLoggedWhereSafeOnesPass() throws Exception {
        // Hello passes unchanged. Under protect the script is dropped, so q reads null, and the
        // event names the component REQUEST_PARAM["q"]. Under detect the script is kept and only
        // logged.
        assertTrue(get("/echo/sanitize", "hello").body().startsWith("q=hello "));
        assertTrue(get("/echo/sanitize", SCRIPT).body().startsWith("q=null "));
        assertEvent("Sanitize", "protect", "payload=" + SCRIPT, "componentName=REQUEST_PARAM[\"q\"]");
        assertTrue(get("/echo/sanitize-detect", SCRIPT).body().startsWith("q=" + SCRIPT + " "));
        assertEvent("Sanitize watch", "detect", "payload=" + SCRIPT);
    }
}
