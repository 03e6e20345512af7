package org.cyberix.radius.nbi.object.response;

import java.util.Arrays;
import java.util.List;
import org.cyberix.radius.nbi.object.RadiusAttrObj;

/**
 * An array of RADIUS attribute values.
 */
public class NbiAttrArray {
    private NbiAttr[] attr;

    public NbiAttrArray() {
    }

    public NbiAttr[] getAttr() {
        return attr;
    }

    public void setAttr(NbiAttr[] attr) {
        this.attr = attr;
    }

    public void addAttr(NbiAttr value) {
        attr = attr == null ? new NbiAttr[] {value} : Arrays.copyOf(attr, attr.length + 1);
        attr[attr.length - 1] = value;
    }

    /** Puts the attributes of a RADIUS user into the user item of a response. */
    public static void putAttributes(List<RadiusAttrObj> attributes, NbiRadiusUserWithMacs item) {
        NbiAttrArray array = new NbiAttrArray();
        for (RadiusAttrObj attribute : attributes) {
            array.addAttr(new NbiAttr(attribute.getName(), attribute.getOp(), attribute.getValue()));
        }
        item.setAttributes(array);
    }
}
