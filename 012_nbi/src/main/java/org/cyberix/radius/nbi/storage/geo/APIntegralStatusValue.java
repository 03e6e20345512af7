package org.cyberix.radius.nbi.storage.geo;

/**
 * Integral status of an access point (CYBERIX_OBJ_GEO.status).
 */
public enum APIntegralStatusValue {
    OK(0), WARNING(1), ALARM(2), OFFLINE(3);

    private final int code;

    APIntegralStatusValue(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /** The status of the code, or null. */
    public static APIntegralStatusValue byCode(int code) {
        for (APIntegralStatusValue value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        return null;
    }
}
