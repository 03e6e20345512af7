package org.cyberix.softwlc.notification.stub.sms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the HTTP SMS providers of the notification gateway, one server for all of them on
 * 127.0.0.1, over HTTP and HTTPS (MTS is reached over HTTPS only). Each provider checks the
 * account (login and password) that the stand-in was started with, takes the request in the
 * form its gateway class builds it and answers in the form that class parses:
 * <ul>
 * <li>{@code /sys/send.php} smsc.conf (requests for smsc.ru come through this server as an HTTP
 * proxy), {@code /sevensky}, {@code /nskbl}, {@code /rtk}, {@code /zagruzka}, {@code /kaspib}:
 * their connection.path;</li>
 * <li>{@code /http-api/v1/messages} mts.conf, {@code /rest/...} gazprom.conf: fixed paths;</li>
 * <li>{@code /skk/send} and {@code /skk/status} skk.conf (base_path "/skk").</li>
 * </ul>
 * MTS and SKK report delivery {@code deliveryDelayMillis} after a send by calling the gateway back
 * at {@code <callbackBase>/mts/callback} and {@code <callbackBase>/receiveStatus}. The HTTPS key is
 * made with the JDK's keytool in a PKCS12 file ({@link #keyStore()}, password "changeit") that the
 * gateway trusts. Arguments: [httpPort [httpsPort [callbackBase [login password]]]], defaults
 * 8090, 8443, http://127.0.0.1:8040, ngw, secret (0 takes a free port); it prints
 * "HTTP &lt;port&gt; HTTPS &lt;port&gt; KEYSTORE &lt;file&gt;".
 */
public final class SmsProviderStub implements Closeable {
    public static final String KEYSTORE_PASSWORD = "changeit";

    private final String login;
    private final String password;
    private final HttpServer http;
    private final HttpsServer https;
    private final Path keyStore;
    private final List<Sms> received = new CopyOnWriteArrayList<>();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final Map<String, JSONObject> skkStatuses = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(5000);
    private final HttpClient callbacks = HttpClient.newHttpClient();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "sms-provider-stub");
        thread.setDaemon(true);
        return thread;
    });
    private volatile String callbackBase;
    private final long deliveryDelayMillis = 500;
    private double balance = 1000;

    public SmsProviderStub(int httpPort, int httpsPort, String login, String password) throws Exception {
        this.login = login;
        this.password = password;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
        keyStore = Files.createTempDirectory("sms-provider-stub").resolve("stub.p12");
        https.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
        Map<String, Provider> providers = Map.of("/sys/", this::smsc, "/sevensky", this::sevenSky, "/nskbl", this::nskbl,
                "/rtk", this::rtk, "/zagruzka", this::zagruzka, "/kaspib", this::kaspib, "/http-api/v1/messages", this::mts,
                "/rest/", this::gazprom, "/skk/", this::skk);
        providers.forEach((path, provider) -> {
            http.createContext(path, exchange -> serve(exchange, provider));
            https.createContext(path, exchange -> serve(exchange, provider));
        });
        http.start();
        https.start();
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public int getHttpsPort() {
        return https.getAddress().getPort();
    }

    public Path keyStore() {
        return keyStore;
    }

    public List<Sms> received() {
        return received;
    }

    /**
     * The gateway's base URL for the MTS and SKK status callbacks; null sends none.
     */
    public void setCallbackBase(String callbackBase) {
        this.callbackBase = callbackBase;
    }

    /**
     * Ends every Gazprom session, as the provider does when they time out.
     */
    public void expireSessions() {
        sessions.clear();
    }

    private SSLContext serverContext() throws Exception {
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", keyStore.toString(), "-storetype", "PKCS12", "-storepass", KEYSTORE_PASSWORD,
                "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1").inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            store.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, KEYSTORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private interface Provider {
        Reply answer(Request request) throws Exception;
    }

    private record Request(String method, String path, Map<String, String> params, Map<String, List<String>> headers, String body) {
        String param(String name) {
            return params.getOrDefault(name, "");
        }

        String header(String name) {
            List<String> values = headers.get(name);
            return values == null ? "" : values.get(0);
        }

        boolean basicAuth(String login, String password) {
            String expected = "Basic " + Base64.getEncoder().encodeToString((login + ":" + password).getBytes(StandardCharsets.UTF_8));
            return expected.equals(header("Authorization"));
        }
    }

    private record Reply(int status, String contentType, String body) {
        static Reply text(int status, String body) {
            return new Reply(status, "text/plain; charset=utf-8", body);
        }

        static Reply json(int status, Object body) {
            return new Reply(status, "application/json; charset=utf-8", body.toString());
        }
    }

    private void serve(HttpExchange exchange, Provider provider) throws IOException {
        Reply reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> params = decode(exchange.getRequestURI().getRawQuery());
            if (exchange.getRequestHeaders().getFirst("Content-Type") != null
                    && exchange.getRequestHeaders().getFirst("Content-Type").startsWith("application/x-www-form-urlencoded")) {
                params.putAll(decode(body));
            }
            reply = provider.answer(new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), params,
                    exchange.getRequestHeaders(), body));
        } catch (Exception e) {
            reply = Reply.text(400, "Bad request: " + e.getMessage());
        }
        byte[] bytes = reply.body().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.contentType());
        exchange.sendResponseHeaders(reply.status(), bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /**
     * Decodes a query or form in the charset its own "charset" parameter names (smsc.ru's
     * convention), else UTF-8.
     */
    private static Map<String, String> decode(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return params;
        }
        Charset charset = StandardCharsets.UTF_8;
        for (String pair : raw.split("&")) {
            if (pair.startsWith("charset=")) {
                charset = Charset.forName(pair.substring(8));
            }
        }
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], charset), kv.length > 1 ? URLDecoder.decode(kv[1], charset) : "");
        }
        return params;
    }

    /**
     * Parts an SMS takes: 160/153 characters in the GSM alphabet, 70/67 in UCS2.
     */
    static int parts(String text) {
        boolean gsm = text.chars().allMatch(c -> c < 128);
        int single = gsm ? 160 : 70;
        int multi = gsm ? 153 : 67;
        return text.length() <= single ? 1 : (text.length() + multi - 1) / multi;
    }

    private static boolean isPhone(String phone) {
        return phone.matches("\\+?\\d{10,15}");
    }

    private void accept(String gateway, String phone, String text) {
        received.add(new Sms(gateway, phone, text));
        System.out.println("SMS " + gateway + " " + phone + " " + text);
    }

    private String nextId() {
        return Long.toString(ids.incrementAndGet());
    }

    /** smsc.ru: send.php answers "id,parts,cost,balance" (fmt=1, cost=3) or "id,-error". */
    private synchronized Reply smsc(Request r) {
        if (!login.equals(r.param("login")) || !password.equals(r.param("psw"))) {
            return Reply.text(200, "0,-2");
        }
        if (r.path().endsWith("/balance.php")) {
            return Reply.text(200, String.format(Locale.ROOT, "%.2f", balance));
        }
        String id = r.param("id").isEmpty() ? "0" : r.param("id");
        if (r.param("mes").isEmpty()) {
            return Reply.text(200, id + ",-1");
        }
        // smsc.ru takes a list of numbers in phones, separated by commas or semicolons, but this
        // stub accepts only a single number and answers -7 for a list.
        if (!isPhone(r.param("phones"))) {
            return Reply.text(200, id + ",-7");
        }
        int parts = parts(r.param("mes"));
        double cost = parts * 1.5;
        balance -= cost;
        accept("smsc", r.param("phones"), r.param("mes"));
        // The fmt and cost parameters are never read, so the reply always has this comma form,
        // whereas smsc.ru chooses its reply format by fmt.
        return Reply.text(200, String.format(Locale.ROOT, "%s,%d,%.2f,%.2f", id, parts, cost, balance));
    }

    /** SevenSky: command=send with the account, answers "OK ..." or "ERROR ...". */
    private Reply sevenSky(Request r) {
        if (!"send".equals(r.param("command"))) {
            return Reply.text(200, "ERROR unknown command");
        }
        if (!login.equals(r.param("login")) || !password.equals(r.param("password"))) {
            return Reply.text(200, "ERROR authorization failed");
        }
        if (!isPhone(r.param("subno"))) {
            return Reply.text(200, "ERROR invalid subno");
        }
        accept("sevensky", r.param("subno"), r.param("text"));
        return Reply.text(200, "OK " + r.param("sms_id"));
    }

    /** NSKBL: JSON {PHONE, TEXT} with an "action" header, answers {STATUS, MSG parts | SYSTEM}. */
    private Reply nskbl(Request r) {
        JSONObject in = new JSONObject(r.body());
        if (r.header("action").isEmpty()) {
            return Reply.json(200, new JSONObject().put("STATUS", "ERROR").put("SYSTEM", "No action"));
        }
        if (!isPhone(in.optString("PHONE"))) {
            return Reply.json(200, new JSONObject().put("STATUS", "ERROR").put("SYSTEM", "Invalid phone"));
        }
        accept("nskbl", in.getString("PHONE"), in.optString("TEXT"));
        return Reply.json(200, new JSONObject().put("STATUS", "OK").put("MSG", String.valueOf(parts(in.optString("TEXT")))));
    }

    /**
     * RTK: the text itself (textMode=1) or the Wi-Fi access parameters, from which the provider
     * writes the SMS; answers {code, transactionId | errorDescription}.
     */
    private Reply rtk(Request r) {
        if (!login.equals(r.param("login")) || !password.equals(r.param("password")) || r.param("interfaceName").isEmpty()) {
            return Reply.json(200, new JSONObject().put("code", 1).put("errorDescription", "Authorization failed"));
        }
        if (!isPhone(r.param("wifiMsisdn"))) {
            return Reply.json(200, new JSONObject().put("code", 2).put("errorDescription", "Invalid wifiMsisdn"));
        }
        String text = "1".equals(r.param("textMode")) ? r.param("message")
                : String.format("Wi-Fi %s: login %s, password %s, valid until %s", r.param("wifiSsid"),
                r.param("wifiLogin"), r.param("wifiPassword"), r.param("wifiExpiredDate"));
        accept("rtk", r.param("wifiMsisdn"), text + " [" + r.param("branchCode") + "]");
        return Reply.json(200, new JSONObject().put("code", 0).put("transactionId", "rtk-" + nextId()));
    }

    /** Zagruzka: the account as serviceId/pass; answers "OK" or an HTTP error status. */
    private Reply zagruzka(Request r) {
        if (!login.equals(r.param("serviceId")) || !password.equals(r.param("pass"))) {
            return Reply.text(401, "");
        }
        if (r.param("message").isEmpty()) {
            return Reply.text(400, "");
        }
        if (!isPhone(r.param("clientId"))) {
            return Reply.text(406, "");
        }
        accept("zagruzka", r.param("clientId"), r.param("message"));
        return Reply.text(200, "OK");
    }

    /** Kaspi: one JSON event whose SECURITY_CODE parameter is the text. */
    private Reply kaspib(Request r) {
        JSONObject event = new JSONObject(r.body());
        if (event.optString("eventCode").isEmpty() || !isPhone(event.optString("clientNumber"))) {
            return Reply.json(400, new JSONObject().put("error", "eventCode and clientNumber are required"));
        }
        accept("kaspib", event.getString("clientNumber"), event.getJSONObject("params").optString("SECURITY_CODE"));
        return Reply.json(200, new JSONObject().put("eventId", event.optString("eventId")).put("status", "ACCEPTED"));
    }

    /** MTS: Basic auth, {messages:[{from, to:[{message_id, msisdn}], content}]}; delivery comes by callback. */
    private Reply mts(Request r) {
        if (!r.basicAuth(login, password)) {
            return Reply.json(401, new JSONObject().put("description", "Unauthorized"));
        }
        JSONArray accepted = new JSONArray();
        for (Object item : new JSONObject(r.body()).getJSONArray("messages")) {
            JSONObject message = (JSONObject) item;
            String text = message.getJSONObject("content").getString("short_text");
            for (Object to : message.getJSONArray("to")) {
                JSONObject recipient = (JSONObject) to;
                String internalId = nextId();
                accept("mts", recipient.getString("msisdn"), text);
                accepted.put(new JSONObject().put("message_id", recipient.getString("message_id")).put("internal_id", internalId));
                JSONObject status = new JSONObject().put("message_id", recipient.getString("message_id"))
                        .put("naming", message.getJSONObject("from").optString("sms_address")).put("status", 300)
                        .put("channel", 1).put("total_parts", parts(text)).put("internal_id", internalId)
                        .put("received_at", OffsetDateTime.now().toString());
                later("/mts/callback", () -> new JSONObject().put("items",
                        new JSONArray().put(status.put("event_at", OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString()))));
            }
        }
        return Reply.json(200, new JSONObject().put("messages", accepted));
    }

    /** Gazprom: a session from GET /rest/user/sessionid, then form posts to /rest/Sms/Send. */
    private Reply gazprom(Request r) {
        if (r.path().equals("/rest/user/sessionid")) {
            if (!login.equals(r.param("login")) || !password.equals(r.param("password"))) {
                return Reply.json(401, new JSONObject().put("Code", 1).put("Desc", "Invalid login or password"));
            }
            String session = UUID.randomUUID().toString();
            sessions.add(session);
            return Reply.json(200, "\"" + session + "\"");
        }
        if (!r.path().equals("/rest/Sms/Send")) {
            return Reply.json(404, new JSONObject().put("Code", 2).put("Desc", "Unknown method"));
        }
        if (!sessions.contains(r.param("SessionID"))) {
            return Reply.json(400, new JSONObject().put("Code", 4).put("Desc", "Session expired"));
        }
        if (!isPhone(r.param("DestinationAddress"))) {
            return Reply.json(400, new JSONObject().put("Code", 6).put("Desc", "Invalid destination address"));
        }
        accept("gazprom", r.param("DestinationAddress"), r.param("Data"));
        JSONArray partIds = new JSONArray();
        for (int i = parts(r.param("Data")); i > 0; i--) {
            partIds.put(nextId());
        }
        return Reply.json(200, partIds);
    }

    /** SKK: templated messages by Basic auth at /skk/send; statuses at /skk/status and by callback. */
    private Reply skk(Request r) {
        if (!r.basicAuth(login, password)) {
            return Reply.json(401, new JSONObject().put("error", "Unauthorized"));
        }
        JSONObject in = new JSONObject(r.body());
        JSONArray statuses = new JSONArray();
        if (r.path().endsWith("/status")) {
            for (Object id : in.getJSONArray("message-id")) {
                JSONObject status = skkStatuses.get(String.valueOf(id));
                statuses.put(status != null ? status : skkStatus(String.valueOf(id), "Failed", "Unknown message"));
            }
            return Reply.json(200, new JSONObject().put("messages", statuses));
        }
        for (Object item : in.getJSONArray("messages")) {
            JSONObject message = (JSONObject) item;
            String id = message.getString("message-id");
            accept("skk", message.getString("recipient"), message.getString("template-id") + " " + message.getJSONObject("variables"));
            skkStatuses.put(id, skkStatus(id, "Transmitted", "Sent to the operator"));
            later("/receiveStatus", () -> {
                JSONObject delivered = skkStatus(id, "Delivered", "Delivered to the handset");
                skkStatuses.put(id, delivered);
                return new JSONObject().put("messages", new JSONArray().put(delivered));
            });
        }
        return Reply.json(200, new JSONObject());
    }

    private static JSONObject skkStatus(String id, String status, String description) {
        return new JSONObject().put("messageId", id).put("status", status).put("description", description)
                .put("statusDate", LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString());
    }

    private interface Body {
        JSONObject get();
    }

    /**
     * After the delivery delay, applies the status change and posts it to the gateway's callback.
     */
    private void later(String callbackPath, Body body) {
        timer.schedule(() -> {
            JSONObject json = body.get();
            String base = callbackBase;
            if (base == null) {
                return;
            }
            try {
                callbacks.send(HttpRequest.newBuilder(URI.create(base + callbackPath)).header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(json.toString())).build(), HttpResponse.BodyHandlers.discarding());
            } catch (Exception e) {
                System.err.println("SMS provider stub: callback " + callbackPath + " failed: " + e);
            }
        }, deliveryDelayMillis, TimeUnit.MILLISECONDS);
    }

    @Override
    public void close() {
        http.stop(0);
        https.stop(0);
        timer.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        SmsProviderStub stub = new SmsProviderStub(args.length > 0 ? Integer.parseInt(args[0]) : 8090,
                args.length > 1 ? Integer.parseInt(args[1]) : 8443, args.length > 4 ? args[3] : "ngw",
                args.length > 4 ? args[4] : "secret");
        stub.setCallbackBase(args.length > 2 ? args[2] : "http://127.0.0.1:8040");
        System.out.println("HTTP " + stub.getHttpPort() + " HTTPS " + stub.getHttpsPort() + " KEYSTORE " + stub.keyStore());
        Thread.currentThread().join();
    }
}
