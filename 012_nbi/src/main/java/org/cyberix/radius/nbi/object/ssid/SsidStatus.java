package org.cyberix.radius.nbi.object.ssid;

/**
 * Status of an SSID (attribute Ssid_Status), stored as a code in SSID.status.
 */
public enum SsidStatus {
    operational(0), locked(1);

    private final int code;

    SsidStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /** The status of the code, or null. */
    public static SsidStatus getByCode(int code) {
        for (SsidStatus status : values()) {
            if (status.code == code) {
                return status;
            }
        }
        return null;
    }

    /** The status of the name (any case), or null. */
    public static SsidStatus getByName(String name) {
        for (SsidStatus status : values()) {
            if (status.name().equalsIgnoreCase(name)) {
                return status;
            }
        }
        return null;
    }
}
