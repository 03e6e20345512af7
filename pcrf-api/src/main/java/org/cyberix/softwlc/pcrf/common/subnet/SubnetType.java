package org.cyberix.softwlc.pcrf.common.subnet;

/**
 * Type of an L2 subnet, stored by number in the subnet_type column of the pcrf table subnets.
 * SERVICE is a subnet set up by hand (also a row without a type), AP_DYNAMIC one that the PCRF
 * creates for an access point, MAC_STATIC one bound to a MAC address whose NAS may move.
 */
public enum SubnetType {

    SERVICE(0),
    AP_DYNAMIC(1),
    MAC_STATIC(2);

    private final int number;

    SubnetType(int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }

    /**
     * @return the type with that number, or null for an unknown number
     */
    public static SubnetType getByNumber(int number) {
        for (SubnetType type : values()) {
            if (type.number == number) {
                return type;
            }
        }
        return null;
    }
}
