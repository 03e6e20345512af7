/*
 * Every request except the token request needs a token that this instance issued. Users live only
 * in memory and are lost when it stops. The user body is read with a regular expression that takes
 * only fields whose value is a string or null. Numbers and booleans are ignored, and string fields
 * of nested objects are read as if they were top-level fields. Any password field is dropped
 * before the user is stored.
 */
package org.cyberix.radius.nbi.stub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the REST API of the SSO server that the RADIUS NBI manages users on; the SSO server
 * is not in this repo. It listens on loopback, signs in one service account (form POST
 * /token/v1 with grant_type=password, username, password, client_id, client_secret; answers
 * {"access_token", "expires_in"}), and with its bearer token keeps users in memory: POST
 * /users/add/v1 (JSON user; 409 for a taken name), GET /users/by-name/v1?username=,
 * /users/by-email/v1?email=, /users/by-param/v1/id_app_&lt;client&gt;/&lt;part of name or
 * description&gt; (JSON arrays), DELETE /users/delete/v1/&lt;user_id&gt;. A user is
 * {"user_id", "username", "email", "phone", "description"}. Start: {@code SsoRestStub [port [user
 * password clientId clientSecret]]} (default 8090 nbi secret nbi-client client-secret).
 */
public class SsoRestStub {
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(null|\"((?:[^\"\\\\]|\\\\.)*)\")");
    private final HttpServer server;
    private final String user;
    private final String password;
    private final String clientId;
    private final String clientSecret;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, Map<String, String>> users = new ConcurrentHashMap<>();

    public SsoRestStub(int port, String user, String password, String clientId, String clientSecret) throws IOException {
        this.user = user;
        this.password = password;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
    }

    public static void main(String[] args) throws IOException {
        SsoRestStub stub = args.length >= 5 ? new SsoRestStub(Integer.parseInt(args[0]), args[1], args[2], args[3], args[4])
                : new SsoRestStub(args.length > 0 ? Integer.parseInt(args[0]) : 8090, "nbi", "secret", "nbi-client", "client-secret");
        System.out.println("SSO REST stand-in on port " + stub.start().getPort());
    }

    public SsoRestStub start() {
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Forgets the tokens it gave, as a server does when they expire. */
    public void expireTokens() {
        tokens.clear();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (method.equals("POST") && path.equals("/token/v1")) {
            Map<String, String> form = parse(body);
            if (!"password".equals(form.get("grant_type")) || !user.equals(form.get("username")) || !password.equals(form.get("password"))
                    || !clientId.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret"))) {
                reply(exchange, 401, error("invalid_grant", "Invalid user credentials"));
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            // expires_in says 300 seconds, but here the token stays valid until expireTokens is
            // called or the stub restarts, whereas an OAuth 2.0 server stops accepting it once
            // that lifetime ends.
            reply(exchange, 200, "{\"access_token\":\"" + token + "\",\"expires_in\":300}");
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        // The Bearer prefix is optional here, so a bare token is also accepted, whereas the OAuth
        // 2.0 bearer scheme requires it.
        if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
            reply(exchange, 401, error("Unauthorized", "Invalid token"));
            return;
        }
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String byParam = "/users/by-param/v1/id_app_" + clientId + "/";
        if (method.equals("POST") && path.equals("/users/add/v1")) {
            Map<String, String> fields = new HashMap<>();
            Matcher matcher = FIELD.matcher(body);
            while (matcher.find()) {
                fields.put(matcher.group(1), matcher.group(3) == null ? null : matcher.group(3).replaceAll("\\\\(.)", "$1"));
            }
            String name = fields.get("username");
            if (name == null || name.isEmpty()) {
                reply(exchange, 400, error("invalid_request", "username is required"));
            } else if (users.containsKey(name)) {
                reply(exchange, 409, error("conflict", "User exists with same username"));
            } else {
                fields.remove("password");
                fields.put("user_id", UUID.randomUUID().toString());
                users.put(name, fields);
                reply(exchange, 201, json(fields));
            }
        } else if (method.equals("GET") && path.equals("/users/by-name/v1")) {
            reply(exchange, 200, find(u -> u.get("username").equals(query.get("username"))));
        } else if (method.equals("GET") && path.equals("/users/by-email/v1")) {
            reply(exchange, 200, find(u -> query.get("email") != null && query.get("email").equalsIgnoreCase(u.get("email"))));
        } else if (method.equals("GET") && path.startsWith(byParam)) {
            String part = path.substring(byParam.length());
            reply(exchange, 200, find(u -> u.get("username").contains(part)
                    || u.get("description") != null && u.get("description").contains(part)));
        } else if (method.equals("DELETE") && path.startsWith("/users/delete/v1/")) {
            String id = path.substring("/users/delete/v1/".length());
            boolean removed = users.values().removeIf(u -> u.get("user_id").equals(id));
            reply(exchange, removed ? 204 : 404, removed ? "" : error("not_found", "User not found"));
        } else {
            reply(exchange, 404, error("not_found", method + " " + path));
        }
    }

    private String find(java.util.function.Predicate<Map<String, String>> test) {
        List<String> found = new ArrayList<>();
        for (Map<String, String> u : users.values()) {
            if (test.test(u)) {
                found.add(json(u));
            }
        }
        return "[" + String.join(",", found) + "]";
    }

    private static String json(Map<String, String> fields) {
        List<String> items = new ArrayList<>();
        fields.forEach((k, v) -> items.add("\"" + k + "\":" + (v == null ? "null" : "\"" + v.replace("\\", "\\\\").replace("\"", "\\\"") + "\"")));
        return "{" + String.join(",", items) + "}";
    }

    private static String error(String error, String description) {
        return "{\"error\":\"" + error + "\",\"error_description\":\"" + description + "\"}";
    }

    private static Map<String, String> parse(String text) {
        Map<String, String> result = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                result.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
