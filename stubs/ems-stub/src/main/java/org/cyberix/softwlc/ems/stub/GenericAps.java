package org.cyberix.softwlc.ems.stub;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the EMS actions that the PCRF's option 82 registrar calls. registerGenericAp
 * (option82, cell, nasMac, ap_domain) creates a GenericAp for the option 82 port once, in the AP
 * domain, and answers its pid; updateGenericAp (pid, nasMac) adds a NAS MAC to the AP of that pid.
 */
public class GenericAps {

    private final AtomicInteger nextPid = new AtomicInteger(1000);
    private final Map<String, Integer> pids = new ConcurrentHashMap<>();
    private final Map<Integer, Set<String>> nasMacs = new ConcurrentHashMap<>();

    /** The NAS MACs of the AP of the pid (empty when there is none). */
    public Set<String> nasMacs(int pid) {
        return nasMacs.getOrDefault(pid, Set.of());
    }

    /** The pid of the AP registered for the option 82 port, or null. */
    public Integer pid(String option82) {
        return pids.get(option82);
    }

    Map<String, Object> register(Map<String, List<String>> params) throws EmsAction.Failure {
        for (String name : List.of("option82", "cell", "nasMac", "ap_domain")) {
            if (EmsAction.param(params, name).isEmpty()) {
                throw new EmsAction.Failure(2, "Parameter " + name + " is not set");
            }
        }
        return addNasMac(pids.computeIfAbsent(EmsAction.param(params, "option82"), o -> nextPid.getAndIncrement()), params);
    }

    Map<String, Object> update(Map<String, List<String>> params) throws EmsAction.Failure {
        int pid;
        try {
            pid = Integer.parseInt(EmsAction.param(params, "pid"));
        } catch (NumberFormatException e) {
            throw new EmsAction.Failure(2, "Incorrect pid " + EmsAction.param(params, "pid"));
        }
        if (EmsAction.param(params, "nasMac").isEmpty()) {
            throw new EmsAction.Failure(2, "Parameter nasMac is not set");
        }
        return addNasMac(pid, params);
    }

    /** Adds the request's nasMac to the AP of the pid; the reply names the pid. */
    private Map<String, Object> addNasMac(int pid, Map<String, List<String>> params) {
        nasMacs.computeIfAbsent(pid, p -> ConcurrentHashMap.newKeySet()).add(EmsAction.param(params, "nasMac"));
        return Map.of("pid", String.valueOf(pid));
    }
}
