package org.cyberix.softwlc.ems.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the EMS northbound HTTP API, which is not in this repo. It listens on loopback and
 * answers GET or POST /northbound/&lt;action&gt; (parameters in the query or a form body) with
 * {@code <action><code>0</code><msg>OK</msg>...</action>}; an action it does not know gets code 1.
 * Add an action with {@link #addAction}. Start: {@code EmsStubServer [port]} (default 8080).
 */
public class EmsStubServer {

    private final HttpServer server;
    private final Map<String, EmsAction> actions = new HashMap<>();

    public EmsStubServer(int port, String ipsecGateway) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/northbound/", this::serve);
        addAction("registerOttAp", new RegisterOttAp(ipsecGateway));
        addAction("getApDomain", new GetApDomain());
    }

    public EmsStubServer addAction(String name, EmsAction action) {
        actions.put(name, action);
        return this;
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
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));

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
        element(xml, action.isEmpty() ? "northbound" : action, reply);
        byte[] body = xml.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void element(StringBuilder xml, String name, Object value) {
        xml.append('<').append(name).append('>');
        if (value instanceof Map) {
            ((Map<?, ?>) value).forEach((k, v) -> element(xml, (String) k, v));
        } else {
            xml.append(String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        }
        xml.append("</").append(name).append('>');
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        EmsStubServer stub = new EmsStubServer(port, "127.0.0.1").start();
        System.out.println("EMS northbound stand-in on 127.0.0.1:" + stub.getPort());
    }
}
