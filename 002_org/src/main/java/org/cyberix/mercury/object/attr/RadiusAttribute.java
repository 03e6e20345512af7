/*
 * Holds one RADIUS attribute as three strings. The operator and value are fixed at construction,
 * while the name can be replaced later.
 */
package org.cyberix.mercury.object.attr;

/**
 * A RADIUS attribute: name, operator and value.
 */
public class RadiusAttribute {

    private String name;
    private final String oper;
    private final String value;

    public RadiusAttribute(String name, String oper, String value) {
        this.name = name;
        this.oper = oper;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    /**
     * Name is the only mutable field.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getOper() {
        return oper;
    }

    public String getValue() {
        return value;
    }
}
