/*
 * Converts between integer SSID type codes and their "ssidType." localization keys, in both
 * directions.
 */
package org.cyberix.softwlc.executor.fullreport;

public enum SsidType {
    hotspot(0, "ssidType.hotspot"),
    enterprise(1, "ssidType.enterprise"),
    equipment(2, "ssidType.equipment"),
    total(3, "ssidType.total");

    private final int code;
    private final String key;

    SsidType(int code, String key) {
        this.code = code;
        this.key = key;
    }

    public static String getLocalizationKeyByCode(int code) {
        for (SsidType ssidType : SsidType.values()) {
            if (ssidType.code == code) {
                return ssidType.key;
            }
        }
        return "";
    }

    public String getKey() {
        return this.key;
    }

    public static int getCodeByKey(String key) {
        // Expects only the suffix. "hotspot" returns 0, but passing the full "ssidType.hotspot"
        // doubles the prefix and returns -1, as does null.
        key = "ssidType." + key;
        for (SsidType ssidType : SsidType.values()) {
            if (ssidType.key.equals(key)) {
                return ssidType.code;
            }
        }
        return -1;
    }

}
