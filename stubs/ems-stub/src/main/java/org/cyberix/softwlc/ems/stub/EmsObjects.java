package org.cyberix.softwlc.ems.stub;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * The part of the EMS northbound stand-in ({@link NbiActions}) that serves the tree, map and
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

    /** Adds these actions to the server. */
    void addTo(EmsStubServer server) {
        String root = NbiActions.ROOT;
        server.addAction("createTreeObject", root, params -> Map.of("id", String.valueOf(lastId.incrementAndGet())));
        server.addAction("editTreeObject", root, params -> Map.of());
        server.addAction("changeEsrDomain", root, params -> Map.of());
        // every given part of the address must occur in it
        server.addAction("geocode", root, params -> Map.of("address", addresses.stream()
                .filter(a -> params.values().stream().allMatch(v -> contains(a[1], v.get(0))))
                .map(EmsObjects::address).collect(Collectors.toList())));
        server.addAction("getAddressesListByKladr", root, params -> Map.of("address", addresses.stream()
                .filter(a -> a[0].startsWith(EmsAction.param(params, "id"))).map(EmsObjects::address).collect(Collectors.toList())));
        server.addAction("getInitializationApList", root, this::initializationAps);
        server.addAction("getApGraphic", root, params -> {
            String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\"><title>" + EmsAction.param(params, "code") + " of "
                    + EmsAction.param(params, "id") + ", " + EmsAction.param(params, "dataView") + ", "
                    + EmsAction.param(params, "timePeriod") + "</title></svg>";
            return Map.of("graphic", Base64.getEncoder().encodeToString(svg.getBytes(StandardCharsets.UTF_8)));
        });
    }

    /** Those of the asked domains (all for a superuser) matching the filter, ordered, one page. */
    private Map<String, Object> initializationAps(Map<String, List<String>> params) {
        boolean all = params.getOrDefault("superuser", List.of()).contains("true");
        List<String> domains = params.getOrDefault("domain", List.of());
        String filter = EmsAction.param(params, "filter");
        int order = List.of(AP_FIELDS).indexOf(EmsAction.param(params, "orderBy"));
        Comparator<String[]> comparator = Comparator.comparing(ap -> ap[Math.max(order, 0)]);
        List<String[]> found = initAps.stream()
                .filter(ap -> all || domains.stream().anyMatch(d -> EmsAction.inDomain(ap[4], d)))
                .filter(ap -> filter.isEmpty() || List.of(ap).stream().anyMatch(v -> contains(v, filter)))
                .sorted("DESC".equalsIgnoreCase(EmsAction.param(params, "orderType")) ? comparator.reversed() : comparator)
                .collect(Collectors.toList());
        String start = EmsAction.param(params, "startIndex");
        String count = EmsAction.param(params, "count");
        int from = Math.min(found.size(), Integer.parseInt(start.isEmpty() ? "0" : start));
        int to = count.isEmpty() ? found.size() : Math.min(found.size(), from + Integer.parseInt(count));
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("total", String.valueOf(found.size()));
        reply.put("ap", found.subList(from, to).stream().map(ap -> {
            Map<String, Object> fields = new LinkedHashMap<>();
            for (int i = 0; i < AP_FIELDS.length; i++) {
                fields.put(AP_FIELDS[i], ap[i]);
            }
            return fields;
        }).collect(Collectors.toList()));
        return reply;
    }

    private static Map<String, Object> address(String[] a) {
        Map<String, Object> address = new LinkedHashMap<>();
        address.put("address", a[1]);
        address.put("kladr", a[0]);
        address.put("latitude", a[2]);
        address.put("longitude", a[3]);
        return address;
    }

    private static boolean contains(String text, String part) {
        return text.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }
}
