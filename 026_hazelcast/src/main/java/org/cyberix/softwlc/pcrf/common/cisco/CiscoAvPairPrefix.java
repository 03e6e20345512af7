/*
 * Each constant holds the literal text that starts one Cisco-AVPair value. getPrefix is used to
 * match pairs read from a packet, and getMsg builds an outgoing pair by appending values to that
 * text.
 */
package org.cyberix.softwlc.pcrf.common.cisco;

/**
 * Prefixes of the Cisco-AVPair values the PCRF sends to and reads from a BRAS; getMsg appends the
 * value to the prefix.
 */
public enum CiscoAvPairPrefix {
    appsId("subscriber:apps-id="),
    command("subscriber:command="),
    filterId("subscriber:filter-id="),
    greLocation("subscriber:gre-location="),
    id("subscriber:id="),
    name("subscriber:name="),
    quotaCronReset("subscriber:quota-cron-reset="),
    quotaTime("subscriber:quota-time="),
    quotaVolume("subscriber:quota-volume="),
    serviceName("subscriber:service-name="),
    shaperAverageDown("subscriber:shaper-average-down="),
    shaperAverageUp("subscriber:shaper-average-up="),
    shaperPeakDown("subscriber:shaper-peak-down="),
    shaperPeakUp("subscriber:shaper-peak-up="),
    switchCommunity("subscriber:switch-community="),
    user("subscriber:user="),
    /**
     * The only prefix here outside the "subscriber:" namespace.
     */
    vrf("ip:vrf-id=");

    private final String prefix;

    CiscoAvPairPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getMsg(Object... values) {
        // Values are appended as their string forms with no separator, e.g.
        // command.getMsg("disconnect") gives "subscriber:command=disconnect".
        StringBuilder sb = new StringBuilder(prefix);
        // No values leave the bare prefix; a null value appends the text "null".
        for (Object v : values) sb.append(v);
        return sb.toString();
    }
}
