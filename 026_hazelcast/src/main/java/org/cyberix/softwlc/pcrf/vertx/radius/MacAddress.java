package org.cyberix.softwlc.pcrf.vertx.radius;

import org.cyberix.softwlc.pcrf.vertx.tools.MacUtils;

/** A MAC address of a request, matched in its normalized form (AA-BB-CC-DD-EE-FF). */
public class MacAddress implements Matching {

    private final String mac;

    public MacAddress(String value) {
        this.mac = MacUtils.getValidHyphenUppercaseMac(value)
                .orElseThrow(() -> new IllegalArgumentException("Invalid MAC " + value));
    }

    @Override
    public boolean matches(String regex) {
        return mac.matches(regex);
    }
}
