/*
 * A plain stand-in for Wet Head's game server, not the server itself: it keeps its users and tokens in memory
 * and answers the two requests that the app makes, on the JDK's HTTP server alone.
 *
 *   java stubs/GameServer.java 8080      (from the project's root, which holds the question files)
 *
 * POST .../login with {"username", "password", ...}: a new username is registered and gets a generated password,
 * grant_type, client_id, client_secret and a new access_token; a known one gets a new token for its password, and
 * {"error": 401, "error_description": ...} for a wrong one.
 * POST .../questions?language=N with {"access_token"}: the JSON array in stubs/questions-N.json ([] without one)
 * for a token it issued, an error object for any other.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GameServer {
    private static final Path QUESTIONS_DIR = Paths.get("stubs");
    private static final Pattern LANGUAGE = Pattern.compile("(?:^|&)language=(\\d+)");

    private final Map<String, String[]> _users = new ConcurrentHashMap<>();
    private final Set<String> _tokens = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("GameServer listening on port " + server.getAddress().getPort());
    }

    /** Starts the server on the port (0 picks a free one) and returns it running. */
    public static HttpServer start(int port) throws IOException {
        GameServer game = new GameServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", game::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        String reply;
        int status = 200;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
            reply = error(405, "POST only");
        } else if (path.endsWith("/login")) {
            reply = login(body);
        } else if (path.endsWith("/questions")) {
            reply = questions(exchange.getRequestURI().getQuery(), body);
        } else {
            status = 404;
            reply = error(404, "no such endpoint");
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized String login(String body) {
        String username = field(body, "username");
        if (username == null || username.isEmpty()) {
            return error(400, "username missing");
        }
        // password and client secret of the user
        String[] user = _users.get(username);
        if (user == null) {
            user = new String[] {UUID.randomUUID().toString(), UUID.randomUUID().toString()};
            _users.put(username, user);
        } else if (!user[0].equals(field(body, "password"))) {
            return error(401, "wrong password");
        }
        String token = UUID.randomUUID().toString();
        _tokens.add(token);
        return "{\"password\": \"" + user[0] + "\", \"grant_type\": \"password\", \"client_id\": \"wethead\","
                + " \"client_secret\": \"" + user[1] + "\", \"access_token\": \"" + token + "\"}";
    }

    private String questions(String query, String body) throws IOException {
        String token = field(body, "access_token");
        if (token == null || !_tokens.contains(token)) {
            return error(401, "invalid access token");
        }
        Matcher language = LANGUAGE.matcher(query == null ? "" : query);
        Path file = QUESTIONS_DIR.resolve("questions-" + (language.find() ? language.group(1) : "") + ".json");
        return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "[]";
    }

    private static String error(int code, String description) {
        return "{\"error\": " + code + ", \"error_description\": \"" + description + "\"}";
    }

    /** The string value of a top-level key of a flat JSON object, or null. */
    static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }
}
