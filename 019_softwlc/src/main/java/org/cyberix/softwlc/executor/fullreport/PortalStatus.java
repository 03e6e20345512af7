/*
 * Translates a portal on/off status string into its localization key.
 */
package org.cyberix.softwlc.executor.fullreport;

public enum PortalStatus {
    on("true","wireless_network.table.portalStatus.on"),
    off("false","wireless_network.table.portalStatus.off");


    private final String status;
    private final String key;

    PortalStatus(String status, String key) {
        this.status = status;
        this.key = key;
    }

    /**
     * The comparison is exact and case-sensitive against "true" and "false", so "TRUE" or null
     * yields the empty string instead of a key.
     */
    public static String getKeyByStatus(String portalStatus) {
        for (PortalStatus status : PortalStatus.values()) {
            if (status.status.equals(portalStatus)) {
                return status.key;
            }
        }
        return "";
    }

}
