package org.cyberix.softwlc.ems.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * Stand-in for the EMS northbound actions that the RADIUS NBI calls; the EMS is not in this repo.
 * {@link EmsStubServer} answers them (form parameters) in
 * {@code <response><code>0</code><msg>OK</msg>...</response>}. SSID (dis)associations each start a
 * process that is done at once (getAsyncProcessStatus reports it); getApInitStatus reports what
 * {@link #setInitStatus} set. It keeps the wireless profiles and policies of domains, added with
 * {@link #addProfile} and {@link #addPolicy}, and lists those of the asked domains and their
 * subdomains; the tree, map and device actions are in {@link EmsObjects}, the network summary and
 * MES/ESR statistics in {@link EmsNetwork}.
 */
public class NbiActions {
    static final String ROOT = "response";

    private final Map<String, List<String>> profiles = new ConcurrentHashMap<>();
    private final Map<String, List<String>> policies = new ConcurrentHashMap<>();
    private final EmsObjects objects = new EmsObjects();
    private final EmsNetwork network = new EmsNetwork();
    private final Map<String, String> processes = new ConcurrentHashMap<>();
    private final AtomicInteger lastProcess = new AtomicInteger();
    private final Map<String, String> initStatuses = new ConcurrentHashMap<>();

    NbiActions(EmsStubServer server) {
        server.addAction("getWirelessProfileList", ROOT, params -> list("profile", profiles, params));
        server.addAction("getWirelessPolicyList", ROOT, params -> list("policy", policies, params));
        EmsAction associate = params -> {
            // the stand-in applies an SSID link at once: its process is done
            String id = String.valueOf(lastProcess.incrementAndGet());
            processes.put(id, "done");
            return Map.of("id", id);
        };
        server.addAction("associateSsidNas", ROOT, associate);
        server.addAction("disassociateSsidNas", ROOT, associate);
        server.addAction("getAsyncProcessStatus", ROOT,
                params -> status(processes.get(EmsAction.param(params, "id")), "No such process"));
        server.addAction("getApInitStatus", ROOT,
                params -> status(initStatuses.get(EmsAction.param(params, "mac")), "No such access point"));
        for (String action : List.of("associateProfileNas", "associateRuleNas", "getNetconfTemplatesByDomain", "rereadInitRules",
                "removeTreeObjects", "removeWPTmplByDomain", "removeNetconfTemplatesByDomain", "syncDomain")) {
            server.addAction(action, ROOT, params -> Map.of());
        }
        objects.addTo(server);
        network.addTo(server);
    }

    /** A wireless profile of a device type in a domain, listed as name:devType. */
    public NbiActions addProfile(String domain, String name, String devType) {
        profiles.computeIfAbsent(domain, d -> new CopyOnWriteArrayList<>()).add(name + ":" + devType);
        return this;
    }

    public NbiActions addPolicy(String domain, String name) {
        policies.computeIfAbsent(domain, d -> new CopyOnWriteArrayList<>()).add(name);
        return this;
    }

    /** The initialization status getApInitStatus reports for the access point of the MAC. */
    public NbiActions setInitStatus(String mac, String status) {
        initStatuses.put(mac, status);
        return this;
    }

    /** The tree objects, addresses and initialization APs of the stand-in. */
    public EmsObjects objects() {
        return objects;
    }

    /** The access points and MES/ESR devices of the stand-in. */
    public EmsNetwork network() {
        return network;
    }

    private static Map<String, Object> status(String status, String unknown) throws EmsAction.Failure {
        if (status == null) {
            throw new EmsAction.Failure(1, unknown);
        }
        return Map.of("status", status);
    }

    /**
     * The entries of every domain for superuser=true, else of the asked domains (param domain,
     * repeated) and their subdomains; with search, only the names the regex matches.
     */
    private static Map<String, Object> list(String tag, Map<String, List<String>> entries, Map<String, List<String>> params) {
        boolean all = params.getOrDefault("superuser", List.of()).contains("true");
        List<String> domains = params.getOrDefault("domain", List.of());
        Pattern search = params.containsKey("search") ? Pattern.compile(params.get("search").get(0)) : null;
        List<String> found = new ArrayList<>();
        entries.forEach((domain, names) -> {
            boolean visible = all || domains.stream().anyMatch(d -> EmsAction.inDomain(domain, d));
            for (String name : visible ? names : List.<String>of()) {
                if (search == null || search.matcher(name).matches()) {
                    found.add(name);
                }
            }
        });
        return Map.of(tag, found);
    }
}
