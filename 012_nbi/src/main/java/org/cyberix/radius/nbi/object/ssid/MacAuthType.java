package org.cyberix.radius.nbi.object.ssid;

/**
 * MAC authentication of an SSID (attribute MAC_Auth_Type).
 * The API value is what a client sends; the name is what is stored; the XML value is what the
 * access point configuration gets (see SSIDAttr).
 */
public enum MacAuthType {
    disable("0"),
    local("1"),
    radius("2");

    private final String value;

    MacAuthType(String value) {
        this.value = value;
    }

    public String getXmlValue() {
        return value;
    }

    /** The constant of the API value (any case), or null. */
    public static MacAuthType getByValue(String value) {
        for (MacAuthType item : values()) {
            if (item.value.equalsIgnoreCase(value)) {
                return item;
            }
        }
        return null;
    }

    /** The constant of the name (any case), or null. */
    public static MacAuthType getByName(String name) {
        for (MacAuthType item : values()) {
            if (item.name().equalsIgnoreCase(name)) {
                return item;
            }
        }
        return null;
    }
}
