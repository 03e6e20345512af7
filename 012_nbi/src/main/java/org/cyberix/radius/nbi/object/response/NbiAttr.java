/*
 * Simple name, operator and value triple that implements IAttribute.
 */
package org.cyberix.radius.nbi.object.response;

import org.cyberix.radius.nbi.object.IAttribute;

/**
 * A RADIUS attribute value as the service sends and returns it: name, operator, value.
 */
public class NbiAttr implements IAttribute {
    private String name;
    private String oper;
    private String value;

    public NbiAttr() {
    }

    /**
     * Builds a filled attribute in one call, as NbiAttrArray.putAttributes does for each source
     * attribute.
     */
    public NbiAttr(String name, String oper, String value) {
        this.name = name;
        this.oper = oper;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOper() {
        return oper;
    }

    public void setOper(String oper) {
        this.oper = oper;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * getOp, required by IAttribute, returns the same oper field as getOper, so both views of the
     * operator always agree and setOper changes both.
     */
    @Override
    public String getOp() {
        return oper;
    }
}
