package org.cyberix.radius.nbi.object.ems;

/**
 * Access parameters of EMS tree objects (CYBERIX_OBJ_PROP): property name (ename), label
 * (elabel) and type (etype).
 */
public enum AccessParamEnum {
    Domain("Domain", Type.DOMAIN), IpAddress("IP address", Type.IP), MacAddress("MAC address", Type.MAC);

    /** Types of the property values. */
    public enum Type {
        DOMAIN, IP, MAC
    }

    private final String name;
    private final Type type;

    AccessParamEnum(String name, Type type) {
        this.name = name;
        this.type = type;
    }

    /** The label shown for the property. */
    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }
}
