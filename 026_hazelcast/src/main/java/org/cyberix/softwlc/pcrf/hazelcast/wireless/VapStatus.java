package org.cyberix.softwlc.pcrf.hazelcast.wireless;

/** Administrative status of a VAP (SSID parameter status), stored as its number. */
public enum VapStatus {
    up(1), down(0);

    private final int number;

    VapStatus(int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }
}
