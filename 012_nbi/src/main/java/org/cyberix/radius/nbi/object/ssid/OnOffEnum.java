package org.cyberix.radius.nbi.object.ssid;

/**
 * A true/false SSID attribute switching a mode on or off (e.g. Client_Qos_Mode).
 * The API value is what a client sends; the name is what is stored; the XML value is what the
 * access point configuration gets (see SSIDAttr).
 */
public enum OnOffEnum {
    on("true"),
    off("false");

    private final String value;

    OnOffEnum(String value) {
        this.value = value;
    }

    public String getXmlValue() {
        return value;
    }

    /** The constant of the API value (any case), or null. */
    public static OnOffEnum getByValue(String value) {
        for (OnOffEnum item : values()) {
            if (item.value.equalsIgnoreCase(value)) {
                return item;
            }
        }
        return null;
    }

    /** The constant of the name (any case), or null. */
    public static OnOffEnum getByName(String name) {
        for (OnOffEnum item : values()) {
            if (item.name().equalsIgnoreCase(name)) {
                return item;
            }
        }
        return null;
    }
}
