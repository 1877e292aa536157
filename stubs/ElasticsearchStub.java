/*
 * Stand-in for Elasticsearch, where the agent sends its security events when it works with a management
 * console (obnonex.connectivity.ElasticsearchTransporter); this machine cannot have the real server. It is
 * a small server on the JDK's own com.sun.net.httpserver, for tests and for tries by hand; it is not part
 * of the product.
 *
 * It answers HEAD / (the agent's connectivity test) and POST /_bulk: it parses each newline-delimited
 * body, an index action line ({"index":{"_index":...}}) followed by its document, keeps every document
 * with its index, and answers each item with 201 as Elasticsearch does. Anything else gets 404.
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

    /** A document kept from a bulk request, with the index it was sent to. */
    public record Document(String index, JSONObject source) {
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
        // Only POST /_bulk is read here; the /{index}/_bulk form, which Elasticsearch also
        // accepts, gets 404.
        if ("POST".equals(method) && path.equals("/_bulk")) {
            answer = bulk(new String(body, StandardCharsets.UTF_8));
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
    private byte[] bulk(String body) {
        final JSONArray items = new JSONArray();
        final String[] lines = body.split("\n");
        for (int i = 0; i + 1 < lines.length; i += 2) {
            // Every action line is read as an index action; Elasticsearch also takes create,
            // update and delete.
            final JSONObject action = (JSONObject) ((JSONObject) JSONValue.parse(lines[i])).get("index");
            final String index = (String) action.get("_index");
            final JSONObject source = (JSONObject) JSONValue.parse(lines[i + 1]);
            documents.add(new Document(index, source));
            final JSONObject item = new JSONObject();
            // Each item carries only a status; Elasticsearch also answers with _index, _id and
            // result.
            item.put("status", 201L);
            final JSONObject result = new JSONObject();
            result.put("index", item);
            items.add(result);
            if (log != null) {
                log.println(index + ": " + source);
            }
        }
        final JSONObject answer = new JSONObject();
        answer.put("errors", false);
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
