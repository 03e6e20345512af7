/*
 * Stand-in for the servers Papaya talks to, which are not in this repo: the operator's Mobile Connect
 * discovery API, its OpenID configuration document, the identity gateway's server-initiated authorize
 * endpoint and OTP verification URL, and the captive portal's two Mobile ID callback endpoints.
 * Start: PapayaStub [port] [clientId] [clientSecret] [jwksUri] (defaults 10443, example, example,
 * none; loopback only, port 0 picks a free one). With a jwksUri the authorize endpoint checks the
 * request signature against the keys published there. As the operator, after an accepted authorize it
 * sends the subscriber an OTP code, printed as "OTP <code> to <msisdn> ...", and posts the OTP notify
 * beside the request's notification URI (otp_notify); once the code is verified, or its tries are used
 * up, it posts the notify to that URI. It prints each status the portal gets ("PORTAL <auth_req_id> <status>").
 */
package org.cyberix.softwlc.papaya.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public final class PapayaStub implements AutoCloseable {

    /** Wrong OTP codes a session takes; the last one ends it with the limit error. */
    public static final int OTP_ATTEMPTS = 3;
    public static final String WRONG_CODE = "5135";
    public static final String LIMIT_REACHED = "5136";

    /** A subscriber's authorization session at the gateway, with the OTP sent to the subscriber. */
    public static final class Session {
        public final String authReqId = UUID.randomUUID().toString();
        public final String transactionId = UUID.randomUUID().toString();
        public final String otpCode = String.format("%06d", RANDOM.nextInt(1_000_000));
        public final String msisdn;
        public final String notificationUri;
        public final String notificationToken;
        private int attemptsLeft = OTP_ATTEMPTS;

        Session(String msisdn, String notificationUri, String notificationToken) {
            this.msisdn = msisdn;
            this.notificationUri = notificationUri;
            this.notificationToken = notificationToken;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final ObjectMapper JSON = new ObjectMapper();

    private final HttpServer server;
    private final String clientId;
    private final String clientSecret;
    private final String jwksUri;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Session> byTransaction = new ConcurrentHashMap<>();
    private final Map<String, String> portalStatuses = new ConcurrentHashMap<>();
    private final Map<String, Boolean> otpStarts = new ConcurrentHashMap<>();
    private final HttpClient callbacks = HttpClient.newHttpClient();

    private PapayaStub(int port, String clientId, String clientSecret, String jwksUri) throws IOException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.jwksUri = jwksUri;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/discovery", ex -> handle(ex, this::discovery));
        server.createContext("/.well-known/openid-configuration", ex -> handle(ex, this::configuration));
        server.createContext("/si-authorize", ex -> handle(ex, this::authorize));
        server.createContext("/otp/verify", ex -> handle(ex, this::verifyOtp));
        server.createContext("/mobileid/send/status", ex -> handle(ex, this::portalStatus));
        server.createContext("/mobileid/sms/otp/start", ex -> handle(ex, this::portalOtpStart));
        server.start();
    }

    public static PapayaStub start(int port, String clientId, String clientSecret, String jwksUri) throws IOException {
        return new PapayaStub(port, clientId, clientSecret, jwksUri);
    }

    public static void main(String[] args) throws IOException {
        PapayaStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 10443,
                args.length > 1 ? args[1] : "example", args.length > 2 ? args[2] : "example",
                args.length > 3 ? args[3] : null);
        System.out.println("Papaya stub listening on " + stub.baseUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public Session session(String authReqId) {
        return sessions.get(authReqId);
    }

    /** The status the portal last got for this request, or null. */
    public String portalStatus(String authReqId) {
        return portalStatuses.get(authReqId);
    }

    public boolean otpStarted(String authReqId) {
        return otpStarts.containsKey(authReqId);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private record Reply(int status, String contentType, String body) {
        static Reply json(int status, Object body) throws IOException {
            return new Reply(status, "application/json", JSON.writeValueAsString(body));
        }
    }

    private interface Handler {
        Reply handle(HttpExchange exchange, String body) throws Exception;
    }

    private static void handle(HttpExchange exchange, Handler handler) throws IOException {
        Reply reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply = handler.handle(exchange, body);
        } catch (Exception e) {
            reply = new Reply(400, "text/plain", "Bad request: " + e.getMessage());
        }
        byte[] bytes = reply.body().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.contentType());
        exchange.sendResponseHeaders(reply.status(), bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Discovery: finds the subscriber's operator and hands the application its credentials there. */
    private Reply discovery(HttpExchange exchange, String body) throws IOException {
        String expected = "Basic " + Base64.getEncoder()
                .encodeToString((clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            return Reply.json(401, Map.of("status", "401", "error", "invalid_client", "description", "Bad credentials"));
        }
        String msisdn = JSON.readTree(body).path("MSISDN").asText();
        if (!msisdn.matches("\\+?\\d{10,15}")) {
            return Reply.json(400, Map.of("status", "400", "error", "invalid_request", "description", "Invalid MSISDN"));
        }
        Map<String, Object> link = Map.of("href", baseUrl() + "/.well-known/openid-configuration", "rel", "openid-configuration");
        Map<String, Object> response = new HashMap<>();
        response.put("client_id", clientId);
        response.put("client_secret", clientSecret);
        response.put("serving_operator", "stub-operator");
        // Every MSISDN is served by the same fixed operator and gets back the caller's own client
        // credentials. The subscriber_id is a name-based UUID of the MSISDN, so one number always
        // gets the same id.
        response.put("subscriber_id", UUID.nameUUIDFromBytes(msisdn.getBytes(StandardCharsets.UTF_8)).toString());
        response.put("country", "RU");
        response.put("currency", "RUB");
        response.put("apis", Map.of("operatorid", Map.of("link", List.of(link))));
        return Reply.json(200, Map.of("ttl", System.currentTimeMillis() / 1000 + 600, "response", response));
    }

    private Reply configuration(HttpExchange exchange, String body) throws IOException {
        // An OpenID configuration document also has to list jwks_uri, the authorization endpoint,
        // the supported response and subject types and the ID token signing algorithms. This stub
        // gives only the issuer and the server-initiated authorize endpoint.
        return Reply.json(200, Map.of("issuer", baseUrl(), "si_authorization_endpoint", baseUrl() + "/si-authorize"));
    }

    /** Server-initiated authorize: checks the signed request and opens a session for the subscriber. */
    private Reply authorize(HttpExchange exchange, String body) throws Exception {
        Map<String, String> form = form(body);
        String[] jws = form.getOrDefault("request", "").split("\\.");
        String error = null;
        JsonNode claims = null;
        if (!"mc_si_async_code".equals(form.get("response_type")) || !clientId.equals(form.get("client_id"))) {
            error = "Unknown client or response type";
        } else if (jws.length != 3) {
            error = "Request object is not a signed JWT";
        } else if (jwksUri != null && !verify(jws)) {
            error = "Request signature does not verify";
        } else {
            claims = JSON.readTree(Base64.getUrlDecoder().decode(jws[1]));
            // Of the request claims, only client_id, aud, login_hint and the two notification
            // values are read. Exp, iat and nonce are not checked, so an expired or replayed
            // request object that passes these checks is accepted.
            if (!clientId.equals(claims.path("client_id").asText())
                    || !(baseUrl() + "/si-authorize").equals(claims.path("aud").asText())) {
                error = "Request is not meant for this gateway";
            }
        }
        String hint = claims == null ? "" : URLDecoder.decode(claims.path("login_hint").asText(), StandardCharsets.UTF_8);
        if (error == null && !hint.startsWith("MSISDN:")) {
            error = "login_hint must hold the MSISDN";
        }
        if (error != null) {
            return Reply.json(400, Map.of("error", "invalid_request", "error_description", error));
        }
        Session session = new Session(hint.substring("MSISDN:".length()), claims.path("notification_uri").asText(),
                claims.path("client_notification_token").asText());
        sessions.put(session.authReqId, session);
        byTransaction.put(session.transactionId, session);
        // The OTP code is only printed, never sent by SMS. The 300-second timeout and expires_in
        // are not enforced, because no entry is ever removed from sessions and a pending
        // transaction stays open with no time limit.
        System.out.println("OTP " + session.otpCode + " to " + session.msisdn + ", transaction " + session.transactionId
                + ", auth_req_id " + session.authReqId);
        callback(session, "otp_notify", Map.of("otp_session", Map.of("transaction_id", session.transactionId,
                "auth_req_id", session.authReqId, "timeout", 300, "verification_url", baseUrl() + "/otp/verify")));
        return Reply.json(200, Map.of("auth_req_id", session.authReqId, "expires_in", 300));
    }

    /** Checks the request signature against the client's published keys. */
    private boolean verify(String[] jws) throws Exception {
        JsonNode header = JSON.readTree(Base64.getUrlDecoder().decode(jws[0]));
        String alg = header.path("alg").asText();
        // Only RS256, RS384 and RS512 signatures can verify. Any other alg fails, and so does a
        // kid that matches no key in the set, which is fetched again on every request.
        if (!alg.matches("RS(256|384|512)")) {
            return false;
        }
        String keys = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(jwksUri)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        for (JsonNode key : JSON.readTree(keys).path("keys")) {
            if (key.path("kid").asText().equals(header.path("kid").asText())) {
                var spec = new RSAPublicKeySpec(unsigned(key.path("n").asText()), unsigned(key.path("e").asText()));
                Signature signature = Signature.getInstance("SHA" + alg.substring(2) + "withRSA");
                signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(spec));
                signature.update((jws[0] + "." + jws[1]).getBytes(StandardCharsets.US_ASCII));
                return signature.verify(Base64.getUrlDecoder().decode(jws[2]));
            }
        }
        return false;
    }

    /** OTP verification: one code per session, a limited number of wrong tries. */
    private Reply verifyOtp(HttpExchange exchange, String body) throws IOException {
        Map<String, String> form = form(body);
        String transactionId = form.get("transactionId");
        Session session = transactionId == null ? null : byTransaction.get(transactionId);
        if (session == null) {
            return otpError(404, "session_not_found", "No OTP session " + transactionId, null);
        }
        synchronized (session) {
            if (session.otpCode.equals(form.get("otpCode"))) {
                byTransaction.remove(transactionId);
                callback(session, "notify", Map.of("auth_req_id", session.authReqId));
                return Reply.json(200, Map.of("resultCode", 0,
                        "resultData", Map.of("transactionId", transactionId, "partNumber", 1)));
            }
            if (--session.attemptsLeft > 0) {
                return otpError(400, WRONG_CODE, "Wrong OTP code", session.attemptsLeft);
            }
            byTransaction.remove(transactionId);
            callback(session, "notify", Map.of("auth_req_id", session.authReqId, "error", "access_denied",
                    "error_description", "OTP attempts limit reached"));
            return otpError(400, LIMIT_REACHED, "OTP attempts limit reached", 0);
        }
    }

    /**
     * Posts a callback to papaya, named relative to the session's notification URI, once the reply in
     * hand has gone out (papaya keeps the request id only after the authorize reply). Like the
     * operator, it sends the request's client_notification_token as a bearer token.
     */
    private void callback(Session session, String name, Map<String, Object> body) {
        // Each callback goes out once after a fixed 500 ms delay. A failed post is only logged and
        // never retried.
        CompletableFuture.runAsync(() -> {
            try {
                callbacks.send(HttpRequest.newBuilder(URI.create(session.notificationUri).resolve(name))
                        .header("Content-Type", "application/json")
                        .header("Authorization", "Bearer " + session.notificationToken)
                        .POST(HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(body))).build(),
                        HttpResponse.BodyHandlers.discarding());
            } catch (Exception e) {
                System.err.println("Papaya stub: " + name + " callback failed: " + e);
            }
        }, CompletableFuture.delayedExecutor(500, TimeUnit.MILLISECONDS));
    }

    private static Reply otpError(int status, String code, String message, Integer remaining) throws IOException {
        Map<String, Object> body = new HashMap<>(Map.of("resultCode", 1, "error", Map.of("code", code, "message", message)));
        if (remaining != null) {
            body.put("remainingCountOfAttempt", remaining);
        }
        return Reply.json(status, body);
    }

    /** Portal: takes the final authentication status of a request. */
    private Reply portalStatus(HttpExchange exchange, String body) throws IOException {
        JsonNode request = JSON.readTree(body);
        String status = request.path("status").asText();
        if (!status.equals("authenticated") && !status.equals("failed")) {
            return new Reply(400, "text/html", "Unknown status");
        }
        portalStatuses.put(request.path("auth_req_id").asText(), status);
        System.out.println("PORTAL " + request.path("auth_req_id").asText() + " " + status);
        return new Reply(200, "text/html", "OK");
    }

    /** Portal: switches the subscriber's page to SMS code entry. */
    private Reply portalOtpStart(HttpExchange exchange, String body) throws IOException {
        otpStarts.put(JSON.readTree(body).path("auth_req_id").asText(), Boolean.TRUE);
        return new Reply(200, "text/html", "OK");
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static BigInteger unsigned(String base64Url) {
        return new BigInteger(1, Base64.getUrlDecoder().decode(base64Url));
    }
}
