// Stand-in: JRadius dictionary class of a Cyberix vendor attribute (the JRadius dictionary jar has no Cyberix vendor).
package net.jradius.dictionary.vsa_cyberix;

import java.io.Serializable;

import net.jradius.packet.attribute.value.IntegerValue;

public final class Attr_CyberixSsidType extends CyberixAttribute {
    public static final String NAME = "Cyberix-Ssid-Type";
    public static final int VSA_TYPE = 6;
    public static final Long Hotspot = 0L;
    public static final Long Enterprise = 1L;


    public Attr_CyberixSsidType() {
        setup();
    }

    public Attr_CyberixSsidType(Serializable o) {
        setup(o);
    }

    @Override
    public void setup() {
        setup(NAME, VSA_TYPE, new IntegerValue());
    }
}
