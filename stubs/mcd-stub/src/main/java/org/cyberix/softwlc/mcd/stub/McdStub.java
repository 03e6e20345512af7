/*
 * Stand-in for the MCD HTTP API, the outside session registry that the mcd consumer reports RADIUS
 * sessions to; it is not in this repo. PUT /session/create and PUT /session/update take a JSON array
 * of session events. The X-AUTH-TOKEN header must be the SHA-256 hex of
 * (sum of event_ts + ts over the events) + ts + the app token, else 401. Create needs session_id,
 * phone, hotspot_identifier, personal_data_processing_confirm, session_start and event_ts; update
 * needs session_id, session_start, session_stop, session_time and event_ts; otherwise 400. Accepted
 * events are stored by session_id, an update merged into the session it names.
 * Start: McdStub [port] [appToken] (default port 5555, empty token, loopback only; port 0 picks a
 * free one).
 */
package org.cyberix.softwlc.mcd.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class McdStub implements AutoCloseable {

    private static final List<String> CREATE_FIELDS = List.of("session_id", "phone", "hotspot_identifier",
            "personal_data_processing_confirm", "session_start", "event_ts");
    private static final List<String> UPDATE_FIELDS = List.of("session_id", "session_start", "session_stop",
            "session_time", "event_ts");

    private final ObjectMapper mapper = new ObjectMapper();
    private final Map<String, ObjectNode> sessions = new ConcurrentHashMap<>();
    private final String appToken;
    private final HttpServer server;

    private McdStub(int port, String appToken) throws IOException {
        this.appToken = appToken;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/session/create", exchange -> handle(exchange, CREATE_FIELDS));
        server.createContext("/session/update", exchange -> handle(exchange, UPDATE_FIELDS));
        server.start();
    }

    public static void main(String[] args) throws IOException {
        McdStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 5555, args.length > 1 ? args[1] : "");
        System.out.println("MCD stub listening on 127.0.0.1:" + stub.getPort());
    }

    public static McdStub start(int port, String appToken) throws IOException {
        return new McdStub(port, appToken);
    }

    /** Sessions received so far, by session_id. */
    public Map<String, ObjectNode> getSessions() {
        return sessions;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange, List<String> required) throws IOException {
        int status;
        if (!"PUT".equals(exchange.getRequestMethod())) {
            status = 405;
        } else {
            JsonNode events;
            try {
                events = mapper.readTree(exchange.getRequestBody());
            } catch (IOException e) {
                events = null;
            }
            status = store(events, exchange.getRequestHeaders().getFirst("X-AUTH-TOKEN"), required);
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private int store(JsonNode events, String token, List<String> required) {
        if (events == null || !events.isArray() || events.isEmpty()) {
            return 400;
        }
        long ts = events.get(0).path("ts").asLong();
        long sum = 0;
        for (JsonNode event : events) {
            if (required.stream().anyMatch(field -> event.path(field).isNull() || event.path(field).isMissingNode())) {
                return 400;
            }
            sum += event.get("event_ts").asLong() + event.path("ts").asLong();
        }
        if (token == null || !token.equals(sha256Hex("" + sum + ts + appToken))) {
            return 401;
        }
        for (JsonNode event : events) {
            sessions.merge(event.get("session_id").asText(), (ObjectNode) event.deepCopy(),
                    (stored, update) -> stored.setAll(update));
        }
        return 200;
    }

    private static String sha256Hex(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
