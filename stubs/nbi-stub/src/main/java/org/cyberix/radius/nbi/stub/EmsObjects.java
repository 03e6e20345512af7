package org.cyberix.radius.nbi.stub;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * The part of the EMS northbound stand-in ({@link EmsNorthboundStub}) that serves the tree, map and
 * device actions of the RADIUS NBI: it gives created tree objects new ids (the EMS would add them
 * to its tree), finds addresses (added with {@link #addAddress}) for geocoding and KLADR codes,
 * lists the access points waiting for initialization (added with {@link #addInitializationAp}) and
 * draws a plain SVG graphic of an access point. Tree edits, removals and ESR domain changes are
 * only acknowledged.
 */
public class EmsObjects {
    private final AtomicInteger lastId = new AtomicInteger(1000);
    private final List<String[]> addresses = new CopyOnWriteArrayList<>();
    private final List<String[]> initAps = new CopyOnWriteArrayList<>();
    private static final String[] AP_FIELDS = {"mac", "ip", "type", "name", "domain", "status"};

    /** An address with its KLADR code and coordinates. */
    public EmsObjects addAddress(String kladr, String address, double latitude, double longitude) {
        addresses.add(new String[]{kladr, address, String.valueOf(latitude), String.valueOf(longitude)});
        return this;
    }

    /** An access point that asked for initialization. */
    public EmsObjects addInitializationAp(String mac, String ip, String type, String name, String domain, String status) {
        initAps.add(new String[]{mac, ip, type, name, domain, status});
        return this;
    }

    /** Answers the action into reply (after its code) and tells whether it is one of these. */
    boolean answer(String action, Map<String, List<String>> params, StringBuilder reply) {
        switch (action) {
            case "createTreeObject":
                ok(reply).append("<id>").append(lastId.incrementAndGet()).append("</id>");
                return true;
            case "editTreeObject":
            case "changeEsrDomain":
                ok(reply);
                return true;
            case "geocode":
                // every given part of the address must occur in it
                ok(reply);
                addresses.stream().filter(a -> params.values().stream().allMatch(v -> contains(a[1], v.get(0))))
                        .forEach(a -> address(reply, a));
                return true;
            case "getAddressesListByKladr":
                ok(reply);
                addresses.stream().filter(a -> a[0].startsWith(first(params, "id"))).forEach(a -> address(reply, a));
                return true;
            case "getInitializationApList":
                initializationAps(params, reply);
                return true;
            case "getApGraphic":
                String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\"><title>" + first(params, "code") + " of " + first(params, "id")
                        + ", " + first(params, "dataView") + ", " + first(params, "timePeriod") + "</title></svg>";
                ok(reply).append("<graphic>").append(Base64.getEncoder().encodeToString(svg.getBytes(StandardCharsets.UTF_8)))
                        .append("</graphic>");
                return true;
            default:
                return false;
        }
    }

    /** Those of the asked domains (all for a superuser) matching the filter, ordered, one page. */
    private void initializationAps(Map<String, List<String>> params, StringBuilder reply) {
        boolean all = params.getOrDefault("superuser", List.of()).contains("true");
        List<String> domains = params.getOrDefault("domain", List.of());
        String filter = first(params, "filter");
        int order = List.of(AP_FIELDS).indexOf(first(params, "orderBy"));
        Comparator<String[]> comparator = Comparator.comparing(ap -> ap[Math.max(order, 0)]);
        List<String[]> found = initAps.stream()
                .filter(ap -> all || domains.stream().anyMatch(d -> ap[4].equals(d) || ap[4].endsWith("." + d)))
                .filter(ap -> filter.isEmpty() || List.of(ap).stream().anyMatch(v -> contains(v, filter)))
                .sorted("DESC".equalsIgnoreCase(first(params, "orderType")) ? comparator.reversed() : comparator)
                .collect(Collectors.toList());
        int from = Math.min(found.size(), Integer.parseInt(first(params, "startIndex").isEmpty() ? "0" : first(params, "startIndex")));
        int count = first(params, "count").isEmpty() ? found.size() : Integer.parseInt(first(params, "count"));
        ok(reply).append("<total>").append(found.size()).append("</total>");
        for (String[] ap : found.subList(from, Math.min(found.size(), from + count))) {
            reply.append("<ap>");
            for (int i = 0; i < AP_FIELDS.length; i++) {
                reply.append('<').append(AP_FIELDS[i]).append('>').append(escape(ap[i])).append("</").append(AP_FIELDS[i]).append('>');
            }
            reply.append("</ap>");
        }
    }

    private static void address(StringBuilder reply, String[] a) {
        reply.append("<address><address>").append(escape(a[1])).append("</address><kladr>").append(a[0])
                .append("</kladr><latitude>").append(a[2]).append("</latitude><longitude>").append(a[3]).append("</longitude></address>");
    }

    private static boolean contains(String text, String part) {
        return text.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }

    private static String first(Map<String, List<String>> params, String name) {
        return params.getOrDefault(name, List.of("")).get(0);
    }

    private static StringBuilder ok(StringBuilder reply) {
        return reply.append("<code>0</code><msg>OK</msg>");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
