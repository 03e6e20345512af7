/*
 * Resolves an integer security-type code to its localization key.
 */
package org.cyberix.softwlc.executor.fullreport;

public enum SsidSecurityType {
    OPEN(0,"wireless_network.table.securityType.open"),
    WPA_PERSONAL(1,"wireless_network.table.securityType.wpa_personal"),
    WPA_ENTERPRISE(2,"wireless_network.table.securityType.wpa_enterprise");

    private final int code;
    private final String key;

    SsidSecurityType(int code, String key) {
        this.code = code;
        this.key = key;
    }

    /**
     * Codes 0 to 2 map to the three constants; any other code, for example 3, returns the empty
     * string rather than null.
     */
    public static String getLocalizationKeyByCode(int code) {
        for (SsidSecurityType securityType : SsidSecurityType.values()) {
            if (securityType.code == code) {
                return securityType.key;
            }
        }
        return "";
    }
}
