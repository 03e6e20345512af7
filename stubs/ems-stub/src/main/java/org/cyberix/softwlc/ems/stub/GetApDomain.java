package org.cyberix.softwlc.ems.stub;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the EMS action getApDomain (param mac, any format): it looks the AP up among the
 * ones added with {@link #addAp} and answers its MAC, status {@code domain} and the domain name in
 * information, or status {@code noMACDetected} for an AP it does not know.
 */
public class GetApDomain implements EmsAction {

    private final Map<String, String> domains = new ConcurrentHashMap<>();

    /** Makes the AP known to this EMS, in the given domain. */
    public GetApDomain addAp(String mac, String domain) {
        domains.put(normalize(mac), domain);
        return this;
    }

    @Override
    public Map<String, Object> handle(Map<String, List<String>> params) throws Failure {
        String mac = normalize(EmsAction.param(params, "mac"));
        if (mac.length() != 17) {
            throw new Failure(2, "Incorrect MAC address " + EmsAction.param(params, "mac"));
        }
        String domain = domains.get(mac);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("time", String.valueOf(System.currentTimeMillis()));
        reply.put("macAddress", mac);
        reply.put("status", domain == null ? "noMACDetected" : "domain");
        if (domain != null) {
            reply.put("information", domain);
        }
        return reply;
    }

    private static String normalize(String mac) {
        String hex = mac.toLowerCase().replaceAll("[^0-9a-f]", "");
        return hex.length() == 12 ? hex.replaceAll("(..)(?!$)", "$1:") : hex;
    }
}
