/*
 * Holds one tariff attribute as name, operator and value, together with the TariffAttrInfo that
 * describes it. All four are fixed at construction. toString joins name, operator and value with
 * single spaces, e.g. Session-Timeout, := and 3600 give "Session-Timeout := 3600".
 */
package org.cyberix.radius.nbi.object.tariff;

import org.cyberix.radius.nbi.object.IAttribute;

/**
 * A value of a tariff attribute with its description.
 */
public class TariffAttribute implements IAttribute {
    private final TariffAttrInfo attrInfo;
    private final String name;
    private final String op;
    private final String value;

    public TariffAttribute(TariffAttrInfo attrInfo, String name, String op, String value) {
        this.attrInfo = attrInfo;
        this.name = name;
        this.op = op;
        this.value = value;
    }

    public TariffAttrInfo getAttrInfo() {
        return attrInfo;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getOp() {
        return op;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + " " + op + " " + value;
    }
}
