/*
 * Resolves an SSID status name to its localization key.
 */
package org.cyberix.softwlc.executor.fullreport;

public enum SsidStatus {
    operational("wireless_network.table.ssidStatus.operational"),
    locked("wireless_network.table.ssidStatus.locked");

    private final String key;

    SsidStatus(String key) {
        this.key = key;
    }

    /**
     * The lookup matches the lower-case constant names exactly, so "operational" works, while
     * "OPERATIONAL" or null returns "".
     */
    public static String getKeyByName(String name) {
        for (SsidStatus status : SsidStatus.values()) {
            if (status.name().equals(name)) {
                return status.key;
            }
        }
        return "";
    }
}
