package org.cyberix.radius.nbi.object.ssid;

/**
 * The RADIUS server an SSID contacts (attribute Active_Server).
 * The API value is what a client sends; the name is what is stored; the XML value is what the
 * access point configuration gets (see SSIDAttr).
 */
public enum ActiveServer {
    primary("0"),
    backupone("1"),
    backuptwo("2"),
    backupthree("3");

    private final String value;

    ActiveServer(String value) {
        this.value = value;
    }

    public String getXmlValue() {
        return value;
    }

    /** The constant of the API value (any case), or null. */
    public static ActiveServer getByValue(String value) {
        for (ActiveServer item : values()) {
            if (item.value.equalsIgnoreCase(value)) {
                return item;
            }
        }
        return null;
    }

    /** The constant of the name (any case), or null. */
    public static ActiveServer getByName(String name) {
        for (ActiveServer item : values()) {
            if (item.name().equalsIgnoreCase(name)) {
                return item;
            }
        }
        return null;
    }
}
