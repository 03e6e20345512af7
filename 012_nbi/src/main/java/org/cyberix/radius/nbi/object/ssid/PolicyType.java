package org.cyberix.radius.nbi.object.ssid;

/**
 * Global MAC list policy of an SSID (attribute Policy_Type): no list, blocked (black) or allowed (white) MACs.
 * The API value is what a client sends; the name is what is stored; the XML value is what the
 * access point configuration gets (see SSIDAttr).
 */
public enum PolicyType {
    none("1"),
    black("2"),
    white("3");

    private final String value;

    PolicyType(String value) {
        this.value = value;
    }

    public String getXmlValue() {
        return value;
    }

    /** The constant of the API value (any case), or null. */
    public static PolicyType getByValue(String value) {
        for (PolicyType item : values()) {
            if (item.value.equalsIgnoreCase(value)) {
                return item;
            }
        }
        return null;
    }

    /** The constant of the name (any case), or null. */
    public static PolicyType getByName(String name) {
        for (PolicyType item : values()) {
            if (item.name().equalsIgnoreCase(name)) {
                return item;
            }
        }
        return null;
    }
}
