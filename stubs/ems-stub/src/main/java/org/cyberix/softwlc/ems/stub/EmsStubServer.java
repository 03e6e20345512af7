package org.cyberix.softwlc.ems.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the EMS northbound HTTP API, which is not in this repo. It listens on loopback and
 * answers GET or POST /northbound/&lt;action&gt; (parameters in the query or a form body) with
 * {@code <action><code>0</code><msg>OK</msg>...</action>}, or under another root element when the
 * action was added with one (the RADIUS NBI's actions, {@link NbiActions}, answer in
 * {@code <response>}); an action it does not know gets code 1. It serves every caller in the repo:
 * registerOttAp (SA), getApDomain (MAC checker), the PCRF's registerGenericAp and updateGenericAp
 * ({@link #genericAps()}) and the NBI's actions ({@link #nbi()}). Every
 * action it receives is recorded with its parameters ({@link #received}, {@link #lastParams}).
 * Add an action with {@link #addAction}. Start: {@code EmsStubServer [port [data-file]]} (default 8080);
 * each line of the data file is a call of {@code addAp}, {@code addAccessPoint}, {@code addDevice} or
 * {@code addSample} with its arguments, separated by blanks (e.g. {@code addAp aa:bb:cc:00:11:22 root.ott});
 * lines starting with # are skipped.
 */
public class EmsStubServer {

    private final HttpServer server;
    private final Map<String, EmsAction> actions = new HashMap<>();
    private final Map<String, String> roots = new HashMap<>();
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final Map<String, Map<String, List<String>>> lastParams = new ConcurrentHashMap<>();
    private final NbiActions nbi;
    private final GenericAps genericAps = new GenericAps();
    private final GetApDomain apDomains = new GetApDomain();

    public EmsStubServer(int port, String ipsecGateway) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/northbound/", this::serve);
        addAction("registerOttAp", new RegisterOttAp(ipsecGateway));
        addAction("getApDomain", apDomains);
        addAction("registerGenericAp", genericAps::register);
        addAction("updateGenericAp", genericAps::update);
        nbi = new NbiActions(this);
    }

    public EmsStubServer addAction(String name, EmsAction action) {
        return addAction(name, name, action);
    }

    /** An action whose reply has the given root element. */
    public EmsStubServer addAction(String name, String root, EmsAction action) {
        actions.put(name, action);
        roots.put(name, root);
        return this;
    }

    /** The state behind the RADIUS NBI's actions. */
    public NbiActions nbi() {
        return nbi;
    }

    /** The GenericAps that the PCRF registered. */
    public GenericAps genericAps() {
        return genericAps;
    }

    /** The actions received, in order. */
    public List<String> received() {
        return Collections.unmodifiableList(received);
    }

    /** The parameters of the last request of the action (empty when none came). */
    public Map<String, List<String>> lastParams(String action) {
        return lastParams.getOrDefault(action, Map.of());
    }

    public EmsStubServer start() {
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String action = exchange.getRequestURI().getPath().substring("/northbound/".length());
        Map<String, List<String>> params = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        received.add(action);
        lastParams.put(action, params);

        Map<String, Object> reply = new LinkedHashMap<>();
        EmsAction handler = actions.get(action);
        try {
            if (handler == null) {
                throw new EmsAction.Failure(1, "Unknown action " + action);
            }
            Map<String, Object> elements = handler.handle(params);
            reply.put("code", "0");
            reply.put("msg", "OK");
            reply.putAll(elements);
        } catch (EmsAction.Failure e) {
            reply.put("code", String.valueOf(e.code));
            reply.put("msg", e.getMessage());
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        element(xml, roots.getOrDefault(action, action.isEmpty() ? "northbound" : action), reply);
        byte[] body = xml.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void element(StringBuilder xml, String name, Object value) {
        if (value instanceof List) {
            ((List<?>) value).forEach(item -> element(xml, name, item));
            return;
        }
        xml.append('<').append(name).append('>');
        if (value instanceof Map) {
            ((Map<?, ?>) value).forEach((k, v) -> element(xml, (String) k, v));
        } else {
            xml.append(String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        }
        xml.append("</").append(name).append('>');
    }

    private static void parse(String form, Map<String, List<String>> params) {
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.computeIfAbsent(URLDecoder.decode(key, StandardCharsets.UTF_8), k -> new ArrayList<>())
                        .add(URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        EmsStubServer stub = new EmsStubServer(port, "127.0.0.1");
        EmsNetwork network = stub.nbi().network();
        for (String line : args.length > 1 ? Files.readAllLines(Path.of(args[1])) : List.<String>of()) {
            String[] a = line.trim().split("\\s+");
            switch (a[0]) {
                case "addAp" -> stub.apDomains.addAp(a[1], a[2]);
                case "addAccessPoint" -> network.addAccessPoint(a[1], a[2], a[3], Boolean.parseBoolean(a[4]),
                        Integer.parseInt(a[5]), a[6]);
                case "addDevice" -> network.addDevice(a[1], a[2], a[3], a[4]);
                case "addSample" -> network.addSample(a[1], a[2], Long.parseLong(a[3]), Double.parseDouble(a[4]));
                default -> {
                    if (!a[0].isEmpty() && !a[0].startsWith("#")) {
                        throw new IllegalArgumentException("Unknown line: " + line);
                    }
                }
            }
        }
        stub.start();
        System.out.println("EMS northbound stand-in on 127.0.0.1:" + stub.getPort());
    }
}
