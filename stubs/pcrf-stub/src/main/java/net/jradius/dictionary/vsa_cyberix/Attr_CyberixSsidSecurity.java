// Stand-in: JRadius dictionary class of a Cyberix vendor attribute (the JRadius dictionary jar has no Cyberix vendor).
package net.jradius.dictionary.vsa_cyberix;

import java.io.Serializable;

import net.jradius.packet.attribute.value.IntegerValue;

public final class Attr_CyberixSsidSecurity extends CyberixAttribute {
    public static final String NAME = "Cyberix-Ssid-Security";
    public static final int VSA_TYPE = 5;
    public static final Long PlainText = 0L;
    public static final Long WPA = 1L;
    public static final Long WPA2 = 2L;


    public Attr_CyberixSsidSecurity() {
        setup();
    }

    public Attr_CyberixSsidSecurity(Serializable o) {
        setup(o);
    }

    @Override
    public void setup() {
        setup(NAME, VSA_TYPE, new IntegerValue());
    }
}
