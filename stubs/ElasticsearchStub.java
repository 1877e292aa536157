/*
 * Stand-in for Elasticsearch, where the agent sends its security events when it works with a management
 * console (obnonex.connectivity.ElasticsearchTransporter); this machine cannot have the real server. It is
 * a small server on the JDK's own com.sun.net.httpserver, for tests and for tries by hand; it is not part
 * of the product.
 *
 * It answers HEAD / (the agent's connectivity test) and POST /_bulk: it parses each newline-delimited
 * body, an action line ({"index":{"_index":...}} or "create") followed by its document, keeps every
 * document with its index, and answers per item as Elasticsearch does (201, or 400 for a line that is not
 * a JSON object). Anything else gets 404.
 *
 * By hand (json-simple 1.1.1 on the class path):
 *   java -cp json-simple-1.1.1.jar stubs/ElasticsearchStub.java <port>
 * It prints each document it keeps.
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class ElasticsearchStub {

    /** A document kept from a bulk request, with the index it was sent to and the request's Authorization. */
    public record Document(String index, JSONObject source, String authorization) {
    }

    private final HttpServer server;
    private final List<Document> documents = new CopyOnWriteArrayList<>();
    private volatile PrintStream log;

    public ElasticsearchStub(InetSocketAddress address) throws IOException {
        server = HttpServer.create(address, 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public List<Document> documents() {
        return new ArrayList<>(documents);
    }

    private void handle(HttpExchange exchange) throws IOException {
        final String method = exchange.getRequestMethod();
        final String path = exchange.getRequestURI().getPath();
        final byte[] body = exchange.getRequestBody().readAllBytes();
        int status = 200;
        byte[] answer = new byte[0];
        if ("POST".equals(method) && path.equals("/_bulk")) {
            answer = bulk(new String(body, StandardCharsets.UTF_8), exchange.getRequestHeaders().getFirst("Authorization"));
        } else if (!("HEAD".equals(method) && path.equals("/"))) {
            status = 404;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    @SuppressWarnings("unchecked")
    private byte[] bulk(String body, String authorization) {
        final JSONArray items = new JSONArray();
        boolean errors = false;
        final String[] lines = body.split("\n");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].isBlank()) {
                continue;
            }
            final JSONObject item = new JSONObject();
            final Object action = JSONValue.parse(lines[i]);
            final Object operation = action instanceof JSONObject
                    ? (((JSONObject) action).containsKey("index") ? "index" : ((JSONObject) action).containsKey("create") ? "create" : null)
                    : null;
            final Object source = operation != null && i + 1 < lines.length ? JSONValue.parse(lines[++i]) : null;
            if (source instanceof JSONObject) {
                final String index = (String) ((JSONObject) ((JSONObject) action).get(operation)).get("_index");
                documents.add(new Document(index, (JSONObject) source, authorization));
                item.put("_index", index);
                item.put("_id", Integer.toString(documents.size()));
                item.put("status", 201L);
                item.put("result", "created");
                if (log != null) {
                    log.println(index + ": " + source);
                }
            } else {
                errors = true;
                final JSONObject error = new JSONObject();
                error.put("type", "parse_exception");
                error.put("reason", "malformed action or document at line " + (i + 1));
                item.put("status", 400L);
                item.put("error", error);
            }
            final JSONObject result = new JSONObject();
            result.put(operation == null ? "index" : operation, item);
            items.add(result);
        }
        final JSONObject answer = new JSONObject();
        answer.put("took", 0L);
        answer.put("errors", errors);
        answer.put("items", items);
        return answer.toJSONString().getBytes(StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: <port>");
            System.exit(2);
        }
        final ElasticsearchStub elasticsearch = new ElasticsearchStub(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])));
        elasticsearch.log = System.out;
        System.out.println("elasticsearch listening on http://" + InetAddress.getLoopbackAddress().getHostAddress()
                           + ':' + elasticsearch.port());
    }
}
