package org.cyberix.radius.nbi.object.ssid;

/**
 * Traffic priority marking of an SSID (attribute Priority): DSCP or 802.1p.
 * The API value is what a client sends; the name is what is stored; the XML value is what the
 * access point configuration gets (see SSIDAttr).
 */
public enum SSIDPriority {
    dscp("0"),
    p8021("1");

    private final String value;

    SSIDPriority(String value) {
        this.value = value;
    }

    public String getXmlValue() {
        return value;
    }

    /** The constant of the API value (any case), or null. */
    public static SSIDPriority getByValue(String value) {
        for (SSIDPriority item : values()) {
            if (item.value.equalsIgnoreCase(value)) {
                return item;
            }
        }
        return null;
    }

    /** The constant of the name (any case), or null. */
    public static SSIDPriority getByName(String name) {
        for (SSIDPriority item : values()) {
            if (item.name().equalsIgnoreCase(name)) {
                return item;
            }
        }
        return null;
    }
}
