package org.cyberix.radius.nbi.object.ssid;

/**
 * Type of an SSID and of its users (attribute Ssid_Type, radacct/radstat ssidtype), by number.
 */
public enum SsidType {
    hotspot(0), enterprise(1), equipment(2);

    private final int number;

    SsidType(int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }

    public String getXmlValue() {
        return Integer.toString(number);
    }

    /** The type of the name (any case) or of the number, or null. */
    public static SsidType getByNameOrNumber(String value) {
        SsidType type = getByName(value);
        return type != null ? type : getByValue(value);
    }

    /** The type of the number, or null. */
    public static SsidType getByValue(String value) {
        for (SsidType type : values()) {
            if (Integer.toString(type.number).equals(value)) {
                return type;
            }
        }
        return null;
    }

    /** The type of the name (any case), or null. */
    public static SsidType getByName(String name) {
        for (SsidType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }
}
