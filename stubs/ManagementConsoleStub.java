/*
 * Stand-in for the management console and for the Web Portal, the servers that the agent's controller
 * (obnonex.controller) talks to and that this machine cannot have. It is a small server on the JDK's own
 * com.sun.net.httpserver, for tests and for tries by hand; it is not part of the product.
 *
 * What it does, from what it receives:
 * - registration (POST /api/nodes, /api/2/agents) hands out a new node id and password;
 * - status (PUT /api/nodes/{id}/status, /api/2/agents/status) checks the node's Basic credentials
 *   (404 for a node it does not know, 401 for a wrong password, 403 for a deleted node) and answers
 *   UNASSIGNED until the node is assigned, RULES_UPDATE_PENDING while it holds rules whose MD5 differs from
 *   the node's jvcRulesMd5, RULES_IN_SYNC after, with the poll interval, batch size and versions set here;
 * - rules (GET /api/files/jvc.rules?nodeId={id}, /api/2/agents/file/jvc.rules) serves the rules file it was
 *   given, to the same credentials;
 * - as the portal (a given org id and access and secret keys, served over https), every request must carry
 *   the org id header and an AWS Signature V4 Authorization made with those keys (else 403), the node's
 *   credentials come in the X-WTK-Auth header, each status answer carries a fresh signed token in the
 *   X-WTK-Token header, the rules and events calls must send it back as "Bearer <token>" (else 401), and
 *   POST /events/2 is gunzipped and its JSON array of events kept (HEAD /events/2 tests the token).
 *
 * By hand (json-simple 1.1.1 on the class path):
 *   java -cp json-simple-1.1.1.jar stubs/ManagementConsoleStub.java <port> <rules file> [tls | portal <orgId> <accessKey> <secretKey>]
 * then type commands: assign <id>, delete <id>, forget <id>, reset <id> (new password), rules <file>,
 * poll <seconds>, versions <api,...> <event,...>, auto on|off (assign new nodes at registration).
 * With tls or portal it makes a self-signed key for localhost and 127.0.0.1 with keytool and prints the
 * trust store that clients need.
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class ManagementConsoleStub {

    /** Password of the key store and trust store made by {@link #selfSignedTls}. */
    public static final String STORE_PASSWORD = "stubpass";
    /** Trust store file, in the folder given to {@link #selfSignedTls}, holding the stand-in's certificate. */
    public static final String TRUST_STORE = "stub-trust.p12";

    private static final String ORG_ID_HEADER = "X-WTK-OrgId";
    private static final String AUTH_HEADER = "X-WTK-Auth";
    private static final String TOKEN_HEADER = "X-WTK-Token";
    private static final Pattern AWS4_AUTHORIZATION = Pattern.compile(
            "AWS4-HMAC-SHA256 Credential=([^/]+)/(\\d{8})/([^/]+)/([^/]+)/aws4_request, SignedHeaders=([^,]+), Signature=([0-9a-f]{64})");

    /** An agent instance as the console knows it. */
    public static final class Node {
        public final long id;
        volatile String password;
        volatile boolean assigned;
        volatile boolean deleted;

        Node(long id, String password) {
            this.id = id;
            this.password = password;
        }

        public String password() {
            return password;
        }
    }

    /** One request as received, when, and the status code it was answered with. */
    public record Call(String method, String uri, Headers headers, int status, long receivedMillis) {
        public String header(String name) {
            return headers.getFirst(name);
        }
    }

    private final HttpServer server;
    private final Map<Long, Node> nodes = new ConcurrentHashMap<>();
    private final AtomicLong lastNodeId = new AtomicLong();
    private final List<Call> calls = new CopyOnWriteArrayList<>();
    private final List<JSONObject> events = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final byte[] tokenKey = new byte[32];

    private volatile byte[] rules;
    private volatile long pollInterval = 15;
    private volatile List<Long> apiVersions = Collections.emptyList();
    private volatile List<Long> eventVersions = Collections.emptyList();
    private volatile boolean autoAssign;
    private volatile PrintStream log;

    private String orgId;
    private String accessKey;
    private String secretKey;

    /**
     * @param tls null for plain http
     */
    public ManagementConsoleStub(InetSocketAddress address, SSLContext tls) throws IOException {
        if (tls == null) {
            server = HttpServer.create(address, 0);
        } else {
            final HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            server = https;
        }
        random.nextBytes(tokenKey);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Makes this the Web Portal: requests must be signed with these keys and name this org. */
    public ManagementConsoleStub portal(String orgId, String accessKey, String secretKey) {
        this.orgId = orgId;
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void rules(byte[] rules) {
        this.rules = rules;
    }

    public void pollInterval(long seconds) {
        pollInterval = seconds;
    }

    public void versions(List<Long> api, List<Long> event) {
        apiVersions = api;
        eventVersions = event;
    }

    public void autoAssign(boolean autoAssign) {
        this.autoAssign = autoAssign;
    }

    public Node node(long id) {
        return nodes.get(id);
    }

    public List<Node> nodes() {
        return new ArrayList<>(nodes.values());
    }

    public void assign(long id) {
        nodes.get(id).assigned = true;
    }

    /** The node's next status request gets 403. */
    public void delete(long id) {
        nodes.get(id).deleted = true;
    }

    /** The console no longer knows the node: its next status request gets 404. */
    public void forget(long id) {
        nodes.remove(id);
    }

    /** Gives the node a new password: its stored credentials get 401. */
    public void reset(long id) {
        nodes.get(id).password = newPassword();
    }

    public List<Call> calls() {
        return new ArrayList<>(calls);
    }

    /** Events received on /events/2 (portal). */
    public List<JSONObject> events() {
        return new ArrayList<>(events);
    }

    private void handle(HttpExchange exchange) throws IOException {
        final long receivedMillis = System.currentTimeMillis();
        final String method = exchange.getRequestMethod();
        final URI uri = exchange.getRequestURI();
        final Headers headers = exchange.getRequestHeaders();
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status;
        byte[] answer = new byte[0];
        String contentType = "application/json";
        try {
            if ("gzip".equalsIgnoreCase(headers.getFirst("Content-Encoding"))) {
                body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
            }
            final String path = uri.getPath();
            final String signatureProblem = orgId == null ? null : portalProblem(method, uri, headers, body);
            final Matcher legacyStatus = Pattern.compile("/api/nodes/(\\d+)/status").matcher(path);
            Node node = null;
            if (signatureProblem != null) {
                status = 403;
                answer = json("message", signatureProblem);
            } else if ("POST".equals(method) && (path.equals("/api/nodes") || path.equals("/api/2/agents"))) {
                node = register();
                status = 200;
                answer = json("id", node.id, "password", node.password);
            } else if ("PUT".equals(method) && (legacyStatus.matches() || path.equals("/api/2/agents/status"))) {
                final Long pathId = legacyStatus.matches() ? Long.valueOf(legacyStatus.group(1)) : null;
                status = authorize(headers, pathId);
                if (status == 200) {
                    node = nodes.get(pathId != null ? pathId : credentials(headers).id);
                    answer = status(node, (JSONObject) JSONValue.parse(new String(body, StandardCharsets.UTF_8)), exchange);
                }
            } else if ("GET".equals(method) && (path.equals("/api/files/jvc.rules") || path.equals("/api/2/agents/file/jvc.rules"))) {
                final Long queryId = path.startsWith("/api/files/") ? Long.valueOf(uri.getQuery().replaceFirst("^nodeId=", "")) : null;
                status = authorize(headers, queryId);
                if (status == 200 && orgId != null && tokenNode(headers) == null) {
                    status = 401;
                } else if (status == 200 && rules == null) {
                    status = 404;
                } else if (status == 200) {
                    answer = rules;
                    contentType = "application/octet-stream";
                }
            } else if (orgId != null && path.equals("/events/2") && ("POST".equals(method) || "HEAD".equals(method))) {
                node = tokenNode(headers);
                status = node == null ? 401 : 200;
                if (node != null && "POST".equals(method)) {
                    final JSONArray received = (JSONArray) JSONValue.parse(new String(body, StandardCharsets.UTF_8));
                    for (Object event : received) {
                        events.add((JSONObject) event);
                    }
                    answer = json("accepted", received.size());
                }
            } else {
                status = 404;
            }
            say(method + " " + uri + " -> " + status + (node == null ? "" : " (node " + node.id + ")")
                + (signatureProblem == null ? "" : ": " + signatureProblem));
        } catch (RuntimeException e) {
            status = 400;
            answer = json("message", String.valueOf(e));
            say(method + " " + uri + " -> 400: " + e);
        }
        calls.add(new Call(method, uri.toString(), headers, status, receivedMillis));
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, answer.length == 0 || "HEAD".equals(method) ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!"HEAD".equals(method)) {
                out.write(answer);
            }
        }
    }

    private Node register() {
        final Node node = new Node(lastNodeId.incrementAndGet(), newPassword());
        node.assigned = autoAssign;
        nodes.put(node.id, node);
        say("registered node " + node.id + (autoAssign ? " (assigned)" : "; type 'assign " + node.id + "' to assign it"));
        return node;
    }

    private byte[] status(Node node, JSONObject request, HttpExchange exchange) {
        final String state;
        if (!node.assigned) {
            state = "UNASSIGNED";
        } else if (rules != null && !sameMd5(rules, (String) request.get("jvcRulesMd5"))) {
            state = "RULES_UPDATE_PENDING";
        } else {
            state = "RULES_IN_SYNC";
        }
        if (orgId != null) {
            exchange.getResponseHeaders().set(TOKEN_HEADER, token(node));
        }
        return json("name", "node-" + node.id, "status", state, "pollInterval", pollInterval,
                    "eventsBatchSize", 1000L, "apiVersions", apiVersions, "eventVersions", eventVersions);
    }

    /**
     * @param pathId the node id named by the route, or null where the credentials name it
     * @return 200, or the status code that the credentials get
     */
    private int authorize(Headers headers, Long pathId) {
        final Credentials credentials = credentials(headers);
        final Node node = nodes.get(pathId != null ? pathId : credentials == null ? -1 : credentials.id);
        if (node == null) {
            return 404;
        }
        if (credentials == null || credentials.id != node.id || !node.password.equals(credentials.password)) {
            return 401;
        }
        return node.deleted ? 403 : 200;
    }

    private record Credentials(long id, String password) {
    }

    private Credentials credentials(Headers headers) {
        final String basic = headers.getFirst(orgId == null ? "Authorization" : AUTH_HEADER);
        if (basic == null || !basic.startsWith("Basic ")) {
            return null;
        }
        final String idAndPassword = new String(Base64.getDecoder().decode(basic.substring(6)), StandardCharsets.UTF_8);
        final int colon = idAndPassword.indexOf(':');
        try {
            return new Credentials(Long.parseLong(idAndPassword.substring(0, colon)), idAndPassword.substring(colon + 1));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static boolean sameMd5(byte[] content, String reportedMd5) {
        try {
            final BigInteger md5 = new BigInteger(1, MessageDigest.getInstance("MD5").digest(content));
            return reportedMd5 != null && !reportedMd5.isEmpty() && md5.equals(new BigInteger(reportedMd5, 16));
        } catch (Exception e) {
            return false;
        }
    }

    // ---- portal: AWS Signature V4 and tokens

    /**
     * @return what is wrong with the org id header or the signature of the request, or null
     */
    private String portalProblem(String method, URI uri, Headers headers, byte[] body) {
        if (!orgId.equals(headers.getFirst(ORG_ID_HEADER))) {
            return "missing or wrong " + ORG_ID_HEADER;
        }
        final String authorization = headers.getFirst("Authorization");
        final Matcher signature = AWS4_AUTHORIZATION.matcher(authorization == null ? "" : authorization);
        if (!signature.matches()) {
            return "no AWS4-HMAC-SHA256 Authorization";
        }
        if (!accessKey.equals(signature.group(1))) {
            return "unknown access key " + signature.group(1);
        }
        final String amzDate = headers.getFirst("x-amz-date");
        if (amzDate == null || !amzDate.startsWith(signature.group(2)) || !"execute-api".equals(signature.group(4))) {
            return "credential scope does not match x-amz-date or service";
        }
        final String bodyHash = hex(sha256(body));
        if (!bodyHash.equals(headers.getFirst("x-amz-content-sha256"))) {
            return "x-amz-content-sha256 does not match the body";
        }
        // The signed headers as received.
        final StringBuilder canonicalHeaders = new StringBuilder();
        for (String name : signature.group(5).split(";")) {
            final String value = headers.getFirst(name);
            if (value == null) {
                return "signed header " + name + " was not sent";
            }
            canonicalHeaders.append(name).append(':').append(value.replaceAll("\\s+", " ").trim()).append('\n');
        }
        final String canonicalRequest = method + '\n' + uri.getRawPath() + '\n' + canonicalQuery(uri.getRawQuery()) + '\n'
                                        + canonicalHeaders + '\n' + signature.group(5) + '\n' + bodyHash;
        final String scope = signature.group(2) + '/' + signature.group(3) + '/' + signature.group(4) + "/aws4_request";
        final String stringToSign = "AWS4-HMAC-SHA256\n" + amzDate + '\n' + scope + '\n'
                                    + hex(sha256(canonicalRequest.getBytes(StandardCharsets.UTF_8)));
        byte[] key = ("AWS4" + secretKey).getBytes(StandardCharsets.UTF_8);
        for (String part : new String[]{signature.group(2), signature.group(3), signature.group(4), "aws4_request"}) {
            key = hmac(key, part);
        }
        return hex(hmac(key, stringToSign)).equals(signature.group(6)) ? null : "signature does not match";
    }

    private static String canonicalQuery(String rawQuery) {
        if (rawQuery == null || rawQuery.isEmpty()) {
            return "";
        }
        final List<String> parameters = new ArrayList<>(Arrays.asList(rawQuery.split("&")));
        Collections.sort(parameters);
        return String.join("&", parameters);
    }

    /** A JSON web token (HS256) naming the node. */
    private String token(Node node) {
        final Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        final String unsigned = base64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + '.'
                                + base64.encodeToString(json("sub", Long.toString(node.id), "org", orgId, "iat", System.currentTimeMillis() / 1000));
        return unsigned + '.' + base64.encodeToString(hmac(tokenKey, unsigned));
    }

    /**
     * @return the node named by a valid "Bearer" token of the request, or null
     */
    private Node tokenNode(Headers headers) {
        final String bearer = headers.getFirst(TOKEN_HEADER);
        if (bearer == null || !bearer.startsWith("Bearer ")) {
            return null;
        }
        final String token = bearer.substring(7);
        final int signatureStart = token.lastIndexOf('.');
        if (signatureStart < 0 || !Base64.getUrlEncoder().withoutPadding()
                .encodeToString(hmac(tokenKey, token.substring(0, signatureStart))).equals(token.substring(signatureStart + 1))) {
            return null;
        }
        final String payload = token.substring(token.indexOf('.') + 1, signatureStart);
        final JSONObject claims = (JSONObject) JSONValue.parse(new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8));
        return nodes.get(Long.valueOf((String) claims.get("sub")));
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac(byte[] key, String data) {
        try {
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] data) {
        return String.format("%0" + data.length * 2 + "x", new BigInteger(1, data));
    }

    // ---- helpers

    private String newPassword() {
        return new BigInteger(96, random).toString(36);
    }

    @SuppressWarnings("unchecked")
    private static byte[] json(Object... keysAndValues) {
        final JSONObject json = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            json.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return json.toJSONString().getBytes(StandardCharsets.UTF_8);
    }

    private void say(String line) {
        final PrintStream out = log;
        if (out != null) {
            out.println(line);
        }
    }

    /**
     * Makes a self-signed key for localhost and 127.0.0.1 with the JDK's keytool, in the given folder, and
     * beside it the trust store {@link #TRUST_STORE} that clients need (password {@link #STORE_PASSWORD}).
     */
    public static SSLContext selfSignedTls(Path folder) throws Exception {
        final Path keyStore = folder.resolve("stub-key.p12");
        final Path certificate = folder.resolve("stub.crt");
        keytool("-genkeypair", "-alias", "stub", "-keyalg", "EC", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "2", "-keystore", keyStore.toString());
        keytool("-exportcert", "-alias", "stub", "-rfc", "-file", certificate.toString(), "-keystore", keyStore.toString());
        keytool("-importcert", "-noprompt", "-alias", "stub", "-file", certificate.toString(),
                "-keystore", folder.resolve(TRUST_STORE).toString());
        final KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            keys.load(in, STORE_PASSWORD.toCharArray());
        }
        final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, STORE_PASSWORD.toCharArray());
        final SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        return tls;
    }

    private static void keytool(String... arguments) throws Exception {
        final List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString()));
        command.addAll(Arrays.asList(arguments));
        command.addAll(List.of("-storetype", "PKCS12", "-storepass", STORE_PASSWORD));
        final Process keytool = new ProcessBuilder(command).redirectErrorStream(true).start();
        final String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: <port> <rules file> [tls | portal <orgId> <accessKey> <secretKey>]");
            System.exit(2);
        }
        final boolean portal = args.length >= 6 && args[2].equals("portal");
        SSLContext tls = null;
        if (portal || args.length >= 3 && args[2].equals("tls")) {
            final Path folder = Files.createTempDirectory("stub-tls");
            tls = selfSignedTls(folder);
            System.out.println("trust store: " + folder.resolve(TRUST_STORE) + " (password " + STORE_PASSWORD + ")");
        }
        final ManagementConsoleStub console = new ManagementConsoleStub(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), tls);
        if (portal) {
            console.portal(args[3], args[4], args[5]);
        }
        console.log = System.out;
        console.rules(Files.readAllBytes(Paths.get(args[1])));
        System.out.println((portal ? "portal" : "console") + " listening on " + (tls == null ? "http" : "https")
                           + "://" + InetAddress.getLoopbackAddress().getHostAddress() + ':' + console.port());
        final Scanner commands = new Scanner(System.in);
        while (commands.hasNextLine()) {
            final String[] command = commands.nextLine().trim().split("\\s+");
            try {
                switch (command[0]) {
                    case "assign" -> console.assign(Long.parseLong(command[1]));
                    case "delete" -> console.delete(Long.parseLong(command[1]));
                    case "forget" -> console.forget(Long.parseLong(command[1]));
                    case "reset" -> console.reset(Long.parseLong(command[1]));
                    case "rules" -> console.rules(Files.readAllBytes(Paths.get(command[1])));
                    case "poll" -> console.pollInterval(Long.parseLong(command[1]));
                    case "versions" -> console.versions(numbers(command[1]), numbers(command[2]));
                    case "auto" -> console.autoAssign(command[1].equals("on"));
                    default -> System.out.println("commands: assign|delete|forget|reset <id>, rules <file>, poll <seconds>, "
                                                  + "versions <api,...> <event,...>, auto on|off");
                }
            } catch (RuntimeException e) {
                System.out.println(e);
            }
        }
        console.stop();
    }

    private static List<Long> numbers(String list) {
        final List<Long> numbers = new ArrayList<>();
        for (String number : list.split(",")) {
            if (!number.isEmpty()) {
                numbers.add(Long.valueOf(number));
            }
        }
        return numbers;
    }
}
