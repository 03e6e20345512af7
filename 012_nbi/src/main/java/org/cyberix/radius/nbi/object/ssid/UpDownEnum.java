package org.cyberix.radius.nbi.object.ssid;

/**
 * A true/false SSID attribute switching a function up or down (e.g. Radius_Accounting).
 * The API value is what a client sends; the name is what is stored; the XML value is what the
 * access point configuration gets (see SSIDAttr).
 */
public enum UpDownEnum {
    up("true"),
    down("false");

    private final String value;

    UpDownEnum(String value) {
        this.value = value;
    }

    public String getXmlValue() {
        return value;
    }

    /** The constant of the API value (any case), or null. */
    public static UpDownEnum getByValue(String value) {
        for (UpDownEnum item : values()) {
            if (item.value.equalsIgnoreCase(value)) {
                return item;
            }
        }
        return null;
    }

    /** The constant of the name (any case), or null. */
    public static UpDownEnum getByName(String name) {
        for (UpDownEnum item : values()) {
            if (item.name().equalsIgnoreCase(name)) {
                return item;
            }
        }
        return null;
    }
}
