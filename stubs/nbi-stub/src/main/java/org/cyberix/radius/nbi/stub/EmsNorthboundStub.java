package org.cyberix.radius.nbi.stub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the EMS northbound HTTP API that the RADIUS NBI calls; the EMS is not in this
 * repo. It listens on loopback for POST /northbound/&lt;action&gt; with form parameters and answers
 * {@code <response><code>0</code><msg>OK</msg>...</response>} (code 1 for an action it does not
 * know). SSID (dis)associations each start a process that is done at once (getAsyncProcessStatus
 * reports it); getApInitStatus reports what {@link #setInitStatus} set. It keeps the wireless
 * profiles and policies of domains, added with {@link #addProfile} and {@link #addPolicy}, and
 * lists those of the asked domains and their subdomains; every action it receives is recorded
 * with its parameters ({@link #received}, {@link #lastParams}). Start:
 * {@code EmsNorthboundStub [port]} (default 8080).
 */
public class EmsNorthboundStub {
    private final HttpServer server;
    private final Map<String, List<String>> profiles = new ConcurrentHashMap<>();
    private final Map<String, List<String>> policies = new ConcurrentHashMap<>();
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final Map<String, Map<String, List<String>>> lastParams = new ConcurrentHashMap<>();
    private final EmsObjects objects = new EmsObjects();
    private final Map<String, String> processes = new ConcurrentHashMap<>();
    private final AtomicInteger lastProcess = new AtomicInteger();
    private final Map<String, String> initStatuses = new ConcurrentHashMap<>();

    public EmsNorthboundStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/northbound/", this::serve);
    }

    /** A wireless profile of a device type in a domain, listed as name:devType. */
    public EmsNorthboundStub addProfile(String domain, String name, String devType) {
        profiles.computeIfAbsent(domain, d -> new CopyOnWriteArrayList<>()).add(name + ":" + devType);
        return this;
    }

    public EmsNorthboundStub addPolicy(String domain, String name) {
        policies.computeIfAbsent(domain, d -> new CopyOnWriteArrayList<>()).add(name);
        return this;
    }

    /** The initialization status getApInitStatus reports for the access point of the MAC. */
    public EmsNorthboundStub setInitStatus(String mac, String status) {
        initStatuses.put(mac, status);
        return this;
    }

    /** The tree objects, addresses and initialization APs of the stand-in. */
    public EmsObjects objects() {
        return objects;
    }

    /** The actions received, in order. */
    public List<String> received() {
        return Collections.unmodifiableList(received);
    }

    /** The form parameters of the last request of the action (empty when none came). */
    public Map<String, List<String>> lastParams(String action) {
        return lastParams.getOrDefault(action, Map.of());
    }

    public EmsNorthboundStub start() {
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
        Map<String, List<String>> params = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        received.add(action);
        lastParams.put(action, params);
        StringBuilder reply = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>");
        switch (action) {
            case "getWirelessProfileList":
                ok(reply);
                list(reply, "profile", profiles, params);
                break;
            case "getWirelessPolicyList":
                ok(reply);
                list(reply, "policy", policies, params);
                break;
            case "associateSsidNas":
            case "disassociateSsidNas":
                // the stand-in applies an SSID link at once: its process is done
                String id = String.valueOf(lastProcess.incrementAndGet());
                processes.put(id, "done");
                ok(reply);
                reply.append("<id>").append(id).append("</id>");
                break;
            case "getAsyncProcessStatus":
                status(reply, processes.get(first(params, "id")), "No such process");
                break;
            case "getApInitStatus":
                status(reply, initStatuses.get(first(params, "mac")), "No such access point");
                break;
            case "associateProfileNas":
            case "associateRuleNas":
            case "getNetconfTemplatesByDomain":
            case "rereadInitRules":
            case "removeTreeObjects":
            case "removeWPTmplByDomain":
            case "removeNetconfTemplatesByDomain":
            case "syncDomain":
                ok(reply);
                break;
            default:
                if (!objects.answer(action, params, reply)) {
                    reply.append("<code>1</code><msg>Unknown action ").append(escape(action)).append("</msg>");
                }
        }
        byte[] body = reply.append("</response>").toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String first(Map<String, List<String>> params, String name) {
        return params.getOrDefault(name, List.of("")).get(0);
    }

    private static void status(StringBuilder reply, String status, String unknown) {
        if (status == null) {
            reply.append("<code>1</code><msg>").append(unknown).append("</msg>");
        } else {
            ok(reply);
            reply.append("<status>").append(escape(status)).append("</status>");
        }
    }

    private static void ok(StringBuilder reply) {
        reply.append("<code>0</code><msg>OK</msg>");
    }

    /**
     * The entries of every domain for superuser=true, else of the asked domains (param domain,
     * repeated) and their subdomains; with search, only the names the regex matches.
     */
    private static void list(StringBuilder reply, String tag, Map<String, List<String>> entries,
                             Map<String, List<String>> params) {
        boolean all = params.getOrDefault("superuser", List.of()).contains("true");
        List<String> domains = params.getOrDefault("domain", List.of());
        Pattern search = params.containsKey("search") ? Pattern.compile(params.get("search").get(0)) : null;
        entries.forEach((domain, names) -> {
            boolean visible = all || domains.stream().anyMatch(d -> domain.equals(d) || domain.endsWith("." + d));
            for (String name : visible ? names : List.<String>of()) {
                if (search == null || search.matcher(name).matches()) {
                    reply.append('<').append(tag).append('>').append(escape(name)).append("</").append(tag).append('>');
                }
            }
        });
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Map<String, List<String>> parse(String form) {
        Map<String, List<String>> params = new ConcurrentHashMap<>();
        if (!form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), StandardCharsets.UTF_8);
                params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            }
        }
        return params;
    }

    public static void main(String[] args) throws IOException {
        EmsNorthboundStub stub = new EmsNorthboundStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080).start();
        System.out.println("EMS northbound stand-in on 127.0.0.1:" + stub.getPort());
    }
}
