package org.cyberix.radius.nbi.object.ssid;

/**
 * Management frame protection of an SSID (attribute MFP).
 * The API value is what a client sends; the name is what is stored; the XML value is what the
 * access point configuration gets (see SSIDAttr).
 */
public enum MfpType {
    notRequired("0"),
    capable("1"),
    required("2");

    private final String value;

    MfpType(String value) {
        this.value = value;
    }

    public String getXmlValue() {
        return value;
    }

    /** The constant of the API value (any case), or null. */
    public static MfpType getByValue(String value) {
        for (MfpType item : values()) {
            if (item.value.equalsIgnoreCase(value)) {
                return item;
            }
        }
        return null;
    }

    /** The constant of the name (any case), or null. */
    public static MfpType getByName(String name) {
        for (MfpType item : values()) {
            if (item.name().equalsIgnoreCase(name)) {
                return item;
            }
        }
        return null;
    }
}
