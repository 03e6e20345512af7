// Stand-in: base of the Cyberix vendor attributes of the JRadius dictionary (vendor number VENDOR_ID).
package net.jradius.dictionary.vsa_cyberix;

import net.jradius.packet.attribute.VSAttribute;
import net.jradius.packet.attribute.value.AttributeValue;

public abstract class CyberixAttribute extends VSAttribute {
    /** Vendor number of the Cyberix attributes; FreeRADIUS's dictionary.cyberix must use the same. */
    public static final int VENDOR_ID = 64999;

    protected void setup(String name, int vsaType, AttributeValue value) {
        attributeName = name;
        attributeType = 26;
        vendorId = VENDOR_ID;
        vsaAttributeType = vsaType;
        attributeValue = value;
    }
}
