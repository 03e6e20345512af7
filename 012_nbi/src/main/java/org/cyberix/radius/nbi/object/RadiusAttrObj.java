/*
 * Holds one attribute value as attribute, operator and value, and exposes the attribute's name
 * through IAttribute. All three parts are mutable and may be null.
 */
package org.cyberix.radius.nbi.object;

/**
 * A value of a RADIUS attribute: attribute, operator and value.
 */
public class RadiusAttrObj implements IAttribute {
    private RadiusAttr radiusAttr;
    private String op;
    private String value;

    public RadiusAttrObj() {
    }

    public RadiusAttrObj(RadiusAttr radiusAttr, String op, String value) {
        this.radiusAttr = radiusAttr;
        this.op = op;
        this.value = value;
    }

    public RadiusAttr getRadiusAttr() {
        return radiusAttr;
    }

    public void setRadiusAttr(RadiusAttr radiusAttr) {
        this.radiusAttr = radiusAttr;
    }

    @Override
    public String getName() {
        // With no attribute set, the name is null instead of failing.
        return radiusAttr == null ? null : radiusAttr.getName();
    }

    @Override
    public String getOp() {
        return op;
    }

    public void setOp(String op) {
        this.op = op;
    }

    @Override
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Example: Session-Timeout with := and 3600 prints "Session-Timeout := 3600"; null parts
        // print as "null".
        return getName() + " " + op + " " + value;
    }
}
