package org.cyberix.softwlc.ems.stub;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the EMS action registerOttAp (params mac, type): it creates the AP's OTT link once
 * per MAC (xauth login = MAC, a random 24-character password, the IPsec gateway) and answers it in
 * an ipsec element together with a fixed IPsec profile.
 */
class RegisterOttAp implements EmsAction {

    private static final String ALPHANUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> links = new ConcurrentHashMap<>();
    private final String gateway;

    RegisterOttAp(String gateway) {
        this.gateway = gateway;
    }

    @Override
    public Map<String, Object> handle(Map<String, List<String>> params) throws Failure {
        String hex = EmsAction.param(params, "mac").toLowerCase().replaceAll("[^0-9a-f]", "");
        if (hex.length() != 12) {
            throw new Failure(2, "Incorrect MAC address " + EmsAction.param(params, "mac"));
        }
        if (EmsAction.param(params, "type").isEmpty()) {
            throw new Failure(3, "AP type is not set");
        }
        String mac = hex.replaceAll("(..)(?!$)", "$1:");
        String password = links.computeIfAbsent(mac, m -> password());

        Map<String, Object> ipsec = new LinkedHashMap<>();
        ipsec.put("remote-gateway", gateway);
        ipsec.put("xauth-user", mac);
        ipsec.put("xauth-password", password);
        ipsec.put("use-xauth-passwd", "on");
        ipsec.put("auth-alg", "sha1");
        ipsec.put("encrypt-alg", "aes128");
        ipsec.put("dh-group", "2");
        ipsec.put("pfs-group", "2");
        ipsec.put("lifetime", "86400");
        ipsec.put("sa-auth-alg", "sha1");
        ipsec.put("sa-encrypt-alg", "aes128");
        ipsec.put("sa-lifetime", "3600");
        ipsec.put("dpd-delay", "30");
        ipsec.put("nat", "on");
        ipsec.put("nat-keepalive", "20");
        ipsec.put("mode-cfg", "on");
        ipsec.put("force-establish", "on");
        ipsec.put("gre-mode", "on");
        ipsec.put("gre-mtu-offset", "0");
        ipsec.put("gre-ping-counter", "3");
        ipsec.put("status", "on");
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("ipsec", ipsec);
        return reply;
    }

    private String password() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 24; i++) {
            s.append(ALPHANUM.charAt(random.nextInt(ALPHANUM.length())));
        }
        return s.toString();
    }
}
