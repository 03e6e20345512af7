package org.cyberix.radius.nbi.object.ssid;

/**
 * Traffic mode of an SSID (attribute Traffic_Mode): local or tunnelled.
 * The API value is what a client sends; the name is what is stored; the XML value is what the
 * access point configuration gets (see SSIDAttr).
 */
public enum TrafficMode {
    local("0"),
    tunnel("1");

    private final String value;

    TrafficMode(String value) {
        this.value = value;
    }

    public String getXmlValue() {
        return value;
    }

    /** The constant of the API value (any case), or null. */
    public static TrafficMode getByValue(String value) {
        for (TrafficMode item : values()) {
            if (item.value.equalsIgnoreCase(value)) {
                return item;
            }
        }
        return null;
    }

    /** The constant of the name (any case), or null. */
    public static TrafficMode getByName(String name) {
        for (TrafficMode item : values()) {
            if (item.name().equalsIgnoreCase(name)) {
                return item;
            }
        }
        return null;
    }
}
