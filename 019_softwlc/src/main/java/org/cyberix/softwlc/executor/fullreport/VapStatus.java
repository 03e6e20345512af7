/*
 * Resolves a VAP state name, up or down, to its localization key.
 */
package org.cyberix.softwlc.executor.fullreport;

public enum VapStatus {
    up("wireless_network.table.vapStatus.enabled"),
    down("wireless_network.table.vapStatus.disabled");

    private final String key;

    VapStatus(String key) {
        this.key = key;
    }

    /**
     * The lookup is case-sensitive on the constant name, so "UP" or null gives the empty string.
     */
    public static String getKeyByName(String name) {
        for (VapStatus status : VapStatus.values()) {
            if (status.name().equals(name)) {
                return status.key;

            }
        }
        return "";
    }
}
