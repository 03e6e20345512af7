/*
 * Test WebSocket client that plays an access point: it connects to /apb/broadcast with the
 * roaming-protocol subprotocol, sends JSON commands, and queues each complete incoming JSON
 * message. Tests read that queue through await, which looks for one cmd, or assertNothing, which
 * checks a cmd does not arrive. closeCode completes with the close status or the error.
 */
package org.cyberix.softwlc.apb;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A test access point: a WebSocket client of /apb/broadcast that queues the JSON messages it gets.
 */
final class ApClient implements WebSocket.Listener, AutoCloseable {
    /**
     * Every domain entry this client builds uses these SSID and RADIUS domain values.
     */
    static final String SSID = "Guest";
    static final String RADIUS_DOMAIN = "hotel.root";

    final CompletableFuture<Integer> closeCode = new CompletableFuture<>();
    private final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
    /**
     * Holds partial frames until the last one arrives, because a single message may come in
     * several onText calls.
     */
    private final StringBuilder text = new StringBuilder();
    private final WebSocket webSocket;

    ApClient(int port) throws Exception {
        // Waits up to 10 seconds for the handshake; a timeout ends the constructor with an
        // exception.
        webSocket = HttpClient.newHttpClient().newWebSocketBuilder().subprotocols("roaming-protocol")
                .buildAsync(URI.create("ws://127.0.0.1:" + port + "/apb/broadcast"), this).get(10, TimeUnit.SECONDS);
    }

    /** Connects and subscribes for one mobility domain. */
    static ApClient subscribed(int port, String apMac, String mobilityDomain) throws Exception {
        ApClient ap = new ApClient(port);
        ap.subscribe(apMac, mobilityDomain);
        return ap;
    }

    /**
     * The given users go in the request's user array. Messages that arrive before the
     * subscribe-response are dropped.
     */
    JSONObject subscribe(String apMac, String mobilityDomain, JSONObject... users) throws InterruptedException {
        send(request("subscribe-request", users).put("ap-mac", apMac)
                .put("mobility-domain-list", new JSONArray().put(domain(mobilityDomain))));
        return await("subscribe-response");
    }

    static JSONObject domain(String mobilityDomain) {
        return new JSONObject().put("ssid", SSID).put("radius-domain", RADIUS_DOMAIN).put("mobility-domain", mobilityDomain);
    }

    /** A station with counters, simultaneous-use and one scenario. */
    static JSONObject user(String mac, String userName, String mobilityDomain, int scenarioId, int simultaneousUse) {
        return domain(mobilityDomain).put("sta-mac", mac).put("user-name", userName)
                .put("cur-scenario-id", scenarioId).put("cur-traffic-limit", 1000).put("cur-time-limit", 60)
                .put("cur-session-time", 0).put("simultaneous-use", simultaneousUse)
                .put("scenario", new JSONArray().put(new JSONObject().put("ID", 1).put("start-session", true)
                        .put("traffic-limit", 1000)));
    }

    static JSONObject request(String cmd, JSONObject... users) {
        return new JSONObject().put("cmd", cmd).put("user", new JSONArray(users));
    }

    void send(JSONObject message) {
        // join blocks until the frame is sent, so the next send never starts while an earlier one
        // is still pending.
        webSocket.sendText(message.toString(), true).join();
    }

    /** The next message with this cmd; other messages before it are dropped. */
    JSONObject await(String cmd) throws InterruptedException {
        // The 15-second deadline covers the whole wait, not each message. Math.max keeps the poll
        // timeout positive, so after the deadline one last 1 ms poll returns null and the
        // assertion fails.
        long deadline = System.currentTimeMillis() + 15_000;
        JSONObject message;
        do {
            message = received.poll(Math.max(1, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            assertNotNull(message, "no " + cmd + " received");
        } while (!cmd.equals(message.getString("cmd")));
        return message;
    }

    /**
     * Consumes every message that arrives within millis and fails on the first one with this cmd.
     * Other messages are dropped, so they are not available to a later await.
     */
    void assertNothing(String cmd, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        JSONObject message;
        while ((message = received.poll(Math.max(1, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null) {
            assertNull(cmd.equals(message.getString("cmd")) ? message : null, "unexpected " + cmd);
        }
    }

    @Override
    public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
        text.append(data);
        if (last) {
            received.add(new JSONObject(text.toString()));
            text.setLength(0);
        }
        // The client hands over the next message only after request(1), so without this call no
        // more messages would arrive.
        ws.request(1);
        // Returning null tells the client the data may be reused at once; it has already been
        // copied into text.
        return null;
    }

    @Override
    public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
        closeCode.complete(statusCode);
        return null;
    }

    @Override
    public void onError(WebSocket ws, Throwable error) {
        closeCode.completeExceptionally(error);
    }

    @Override
    public void close() {
        // Sends a close frame only if output is still open. exceptionally turns a failed close
        // into null, so close does not throw.
        if (!webSocket.isOutputClosed()) {
            webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "").exceptionally(e -> null).join();
        }
    }
}
