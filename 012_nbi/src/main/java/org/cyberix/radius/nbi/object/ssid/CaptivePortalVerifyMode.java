package org.cyberix.radius.nbi.object.ssid;

/**
 * Verification mode of an SSID captive portal (attribute CP_Verification).
 */
public enum CaptivePortalVerifyMode {
    CaptivePortal, ExternalPortal;

    /** The mode of the name (any case), or null. */
    public static CaptivePortalVerifyMode getByName(String name) {
        for (CaptivePortalVerifyMode mode : values()) {
            if (mode.name().equalsIgnoreCase(name)) {
                return mode;
            }
        }
        return null;
    }
}
