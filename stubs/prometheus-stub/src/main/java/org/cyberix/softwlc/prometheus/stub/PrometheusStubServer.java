package org.cyberix.softwlc.prometheus.stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Prometheus HTTP API, which is not in this repo. It listens on loopback and
 * answers {@code GET /api/v1/query_range?query=&start=&end=&step=} from the samples it holds, with a
 * range vector ("matrix") in Prometheus' JSON. A query is a selector ({@code metric{label="value"}},
 * equality matchers only), {@code sum_over_time(selector[duration])}, or several of these joined by
 * {@code or}. At each step a selector takes the newest sample of the 5 minutes up to that time, and
 * sum_over_time adds the samples of its duration up to that time; a series without samples there
 * gets no point. {@code or} keeps a series of its right side only if no series on its left has the
 * same labels. The request target is read as sent, so braces and quotes left unencoded pass as
 * they do with Prometheus. Samples come from {@link #add} or, at start, from a file of lines
 * {@code metric{label="value"} value timestamp-ms} (the text format with timestamps).
 * Start: {@code PrometheusStubServer [port [samples-file]]} (default 9090).
 */
public class PrometheusStubServer {
    private static final double LOOKBACK_S = 300;
    private static final Pattern SUM_OVER_TIME = Pattern.compile("sum_over_time\\((.+)\\[(\\d+)([smhd])]\\)");
    private static final Pattern SELECTOR = Pattern.compile("([a-zA-Z_:][a-zA-Z0-9_:]*)\\s*(?:\\{(.*)})?");
    private static final Pattern SAMPLE = Pattern.compile("\\s*([^#\\s].*?)\\s+(\\S+)\\s+(\\d+)\\s*");
    private static final Pattern LABEL = Pattern.compile("\\s*([a-zA-Z_][a-zA-Z0-9_]*)\\s*=\\s*\"([^\"]*)\"\\s*(,|$)");

    private final ServerSocket socket;
    /** The samples of each series (its labels, the metric name under __name__) by time in ms. */
    private final Map<Map<String, String>, NavigableMap<Long, Double>> series = new ConcurrentHashMap<>();

    public PrometheusStubServer(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    /** Adds a sample to the series written as a selector, at the time in epoch seconds. */
    public PrometheusStubServer add(String selector, long time, double value) {
        series.computeIfAbsent(labels(selector), k -> new ConcurrentSkipListMap<>()).put(time * 1000, value);
        return this;
    }

    public PrometheusStubServer start() {
        Thread thread = new Thread(this::serve, "prometheus-stub");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void stop() throws IOException {
        socket.close();
    }

    private void serve() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                answer(client);
            } catch (IOException e) {
                // the socket was closed by stop(), or the client went away
            }
        }
    }

    private void answer(Socket client) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
        String[] request = String.valueOf(in.readLine()).split(" ");
        for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
            // headers are not needed
        }
        String target = request.length > 1 ? request[1] : "";
        int query = target.indexOf('?');
        String status = "200 OK";
        String body;
        if (!"GET".equals(request[0]) || !(query < 0 ? target : target.substring(0, query)).equals("/api/v1/query_range")) {
            status = "404 Not Found";
            body = error("not_found", "no such endpoint: " + target);
        } else {
            try {
                body = queryRange(parameters(target.substring(query + 1)));
            } catch (RuntimeException e) {
                status = "400 Bad Request";
                body = error("bad_data", e.getMessage());
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        OutputStream out = client.getOutputStream();
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/json\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }

    private String queryRange(Map<String, String> parameters) {
        String query = parameters.get("query");
        if (query == null || !parameters.containsKey("start") || !parameters.containsKey("end")
                || !parameters.containsKey("step")) {
            throw new IllegalArgumentException("query, start, end and step are required");
        }
        double start = Double.parseDouble(parameters.get("start"));
        double end = Double.parseDouble(parameters.get("end"));
        double step = Double.parseDouble(parameters.get("step"));
        if (step <= 0 || end < start) {
            throw new IllegalArgumentException("step must be positive and end not before start");
        }
        StringBuilder result = new StringBuilder();
        Set<Map<String, String>> matched = new HashSet<>();
        for (String term : query.trim().split("\\s+or\\s+")) {
            Set<Map<String, String>> left = new HashSet<>(matched);
            Matcher sum = SUM_OVER_TIME.matcher(term.trim());
            boolean summed = sum.matches();
            double window = summed ? Long.parseLong(sum.group(2)) * unit(sum.group(3)) : LOOKBACK_S;
            Map<String, String> wanted = labels(summed ? sum.group(1) : term);
            for (Map.Entry<Map<String, String>, NavigableMap<Long, Double>> entry : series.entrySet()) {
                Map<String, String> labels = new TreeMap<>(entry.getKey());
                if (!labels.entrySet().containsAll(wanted.entrySet())) {
                    continue;
                }
                String name = labels.remove("__name__");
                if (left.contains(labels)) {
                    continue;
                }
                matched.add(labels);
                StringBuilder values = new StringBuilder();
                for (long i = 0; start + i * step <= end; i++) {
                    double t = start + i * step;
                    NavigableMap<Long, Double> samples =
                            entry.getValue().subMap((long) ((t - window) * 1000), false, (long) (t * 1000), true);
                    if (!samples.isEmpty()) {
                        double value = summed ? samples.values().stream().mapToDouble(Double::doubleValue).sum()
                                : samples.lastEntry().getValue();
                        values.append(values.length() == 0 ? "" : ",").append('[').append(number(t)).append(",\"")
                                .append(number(value)).append("\"]");
                    }
                }
                if (values.length() > 0) {
                    if (!summed) {
                        labels.put("__name__", name);
                    }
                    StringBuilder metric = new StringBuilder();
                    labels.forEach((k, v) -> metric.append(metric.length() == 0 ? "" : ",").append(string(k)).append(':')
                            .append(string(v)));
                    result.append(result.length() == 0 ? "" : ",").append("{\"metric\":{").append(metric)
                            .append("},\"values\":[").append(values).append("]}");
                }
            }
        }
        return "{\"status\":\"success\",\"data\":{\"resultType\":\"matrix\",\"result\":[" + result + "]}}";
    }

    /** The labels of a selector, the metric name under __name__. */
    private static Map<String, String> labels(String selector) {
        Matcher matcher = SELECTOR.matcher(selector.trim());
        if (!matcher.matches()) {
            throw new IllegalArgumentException("unsupported selector: " + selector);
        }
        Map<String, String> labels = new HashMap<>();
        labels.put("__name__", matcher.group(1));
        String matchers = matcher.group(2) == null ? "" : matcher.group(2).trim();
        Matcher label = LABEL.matcher(matchers);
        int end = 0;
        while (end < matchers.length() && label.find(end) && label.start() == end) {
            labels.put(label.group(1), label.group(2));
            end = label.end();
        }
        if (end < matchers.length()) {
            throw new IllegalArgumentException("unsupported label matchers: " + matchers);
        }
        return labels;
    }

    private static long unit(String unit) {
        return switch (unit) {
            case "m" -> 60;
            case "h" -> 3600;
            case "d" -> 86400;
            default -> 1;
        };
    }

    private static Map<String, String> parameters(String query) {
        Map<String, String> parameters = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                parameters.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return parameters;
    }

    private static String number(double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    private static String string(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private static String error(String type, String message) {
        return "{\"status\":\"error\",\"errorType\":" + string(type) + ",\"error\":" + string(String.valueOf(message)) + "}";
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        PrometheusStubServer stub = new PrometheusStubServer(args.length > 0 ? Integer.parseInt(args[0]) : 9090);
        for (String line : args.length > 1 ? Files.readAllLines(Path.of(args[1])) : List.<String>of()) {
            Matcher sample = SAMPLE.matcher(line);
            if (sample.matches()) {
                stub.add(sample.group(1), Long.parseLong(sample.group(3)) / 1000, Double.parseDouble(sample.group(2)));
            }
        }
        stub.start();
        System.out.println("Prometheus query_range stand-in on 127.0.0.1:" + stub.getPort());
        Thread.currentThread().join();
    }
}
