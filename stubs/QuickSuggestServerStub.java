/*
 * Stand-in for the ad server (not the real service): a small HTTP server on the JDK's own
 * com.sun.net.httpserver answering the quick-suggest GET that CSServer sends.
 *   200 with an HTML page built from the subject,
 *   403 for an integration key it was not given,
 *   500 with an HTML body for a subject with no letters or digits.
 * Run: java stubs/QuickSuggestServerStub.java PORT KEY...
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuickSuggestServerStub {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("Ad server stand-in on http://localhost:" + server.getAddress().getPort());
    }

    /** Listens on the loopback address; port 0 takes a free port. */
    public static HttpServer start(int port, String... integrationKeys) throws IOException {
        List<String> keys = Arrays.asList(integrationKeys);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/widgetService/quicksuggest", exchange -> {
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String subject = query.getOrDefault("subject", "");
            if (!keys.contains(query.get("integrationKey"))) {
                respond(exchange, 403, "Forbidden");
            } else if (!subject.codePoints().anyMatch(Character::isLetterOrDigit)) {
                respond(exchange, 500, "<html><body><p>No suggestions for this subject</p></body></html>");
            } else {
                respond(exchange, 200, "<html><body><h1>Suggested for " + escape(subject) + "</h1>"
                        + "<p>User " + escape(query.get("userGuid")) + "</p></body></html>");
            }
        });
        server.start();
        return server;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static String escape(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void respond(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
