/*
 * Stand-in for the RMC server, which can't be had here: it keeps its records in memory and
 * answers each posted form (UTF-8) with 200 and "<result>\n<message>" in UTF-16LE, or with 400
 * (empty app_id, a score that is not a number) or 404 (unknown cmd).
 * By hand: java stubs/server/rmcserver/RmcServer.java PORT (listens on 127.0.0.1).
 */
package rmcserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RmcServer {
    private final Set<String> registered = new HashSet<>();
    private final Map<String, Integer> plays = new HashMap<>();
    private final Map<String, Long> best = new HashMap<>();

    public static HttpServer start(int port) throws IOException {
        RmcServer rmc = new RmcServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", rmc::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("RMC server stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String answer = answer(exchange);
            if (answer != null) {
                byte[] bytes = answer.getBytes(StandardCharsets.UTF_16LE);
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
            }
        }
    }

    // The answer to a request, or null once an error status has been sent.
    private String answer(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        String cmd = form.getOrDefault("cmd", "");
        String appId = form.getOrDefault("app_id", "");
        String key = appId + "\n" + form.getOrDefault("term_id", "");
        long score = 0;
        if (appId.isEmpty()) {
            exchange.sendResponseHeaders(400, -1);
            return null;
        }
        if (!List.of("init", "check", "start", "end", "score").contains(cmd)) {
            exchange.sendResponseHeaders(404, -1);
            return null;
        }
        if (cmd.equals("end") || cmd.equals("score")) {
            try {
                score = Long.parseLong(form.getOrDefault("score", ""));
            } catch (NumberFormatException e) {
                exchange.sendResponseHeaders(400, -1);
                return null;
            }
        }
        if (cmd.equals("init")) {
            registered.add(key);
            return "1\nregistered";
        } else if (!registered.contains(key)) {
            return "2\nnot registered";
        } else if (cmd.equals("check")) {
            return "1\nok";
        } else if (cmd.equals("start")) {
            return "1\nplay " + plays.merge(key, 1, Integer::sum);
        }
        return "1\nbest " + best.merge(key, score, Math::max);
    }
}
