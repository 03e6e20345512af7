package org.cyberix.softwlc.pcrf.hazelcast.wireless;

/** Traffic mode of a VAP (SSID parameter trafficModeVAP), stored as its number. */
public enum TrafficMode {
    local(0), tunnel(1);

    private final int number;

    TrafficMode(int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }
}
