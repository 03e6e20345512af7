package org.cyberix.radius.nbi.object.ssid;

/**
 * Security mode of an SSID (attribute Security_Type): the API code a client sends and reads,
 * and the code stored in SSID.security and radstat.security.
 */
public enum SecurityType {
    plainText(0, 0, true), wpaPersonal(1, 1, true), wpaEnterprise(2, 2, false);

    private final int api;
    private final int db;
    private final boolean captivePortalAllowed;

    SecurityType(int api, int db, boolean captivePortalAllowed) {
        this.api = api;
        this.db = db;
        this.captivePortalAllowed = captivePortalAllowed;
    }

    public int getApi() {
        return api;
    }

    public int getDb() {
        return db;
    }

    /** Whether the SSID may authenticate users through a captive portal. */
    public boolean isCaptivePortalAllowed() {
        return captivePortalAllowed;
    }

    public String getXmlValue() {
        return Integer.toString(api);
    }

    /** The type of the stored code, or null. */
    public static SecurityType getByDb(int db) {
        for (SecurityType type : values()) {
            if (type.db == db) {
                return type;
            }
        }
        return null;
    }

    /**
     * The type of the name (any case) or of the API code: a request gives the name, a stored SSID
     * (SSIDStorage) the code. Null for neither.
     */
    public static SecurityType getByName(String name) {
        for (SecurityType type : values()) {
            if (type.name().equalsIgnoreCase(name) || Integer.toString(type.api).equals(name)) {
                return type;
            }
        }
        return null;
    }

    /** The type of the API code or of the name, as getByName. */
    public static SecurityType getByValue(String value) {
        return getByName(value);
    }
}
