// Stand-in: JRadius dictionary class of a Cyberix vendor attribute (the JRadius dictionary jar has no Cyberix vendor).
package net.jradius.dictionary.vsa_cyberix;

import java.io.Serializable;

import net.jradius.packet.attribute.value.SignedValue;

public final class Attr_CyberixWorkTimeLimit extends CyberixAttribute {
    public static final String NAME = "Cyberix-Work-Time-Limit";
    public static final int VSA_TYPE = 13;

    public Attr_CyberixWorkTimeLimit() {
        setup();
    }

    public Attr_CyberixWorkTimeLimit(Serializable o) {
        setup(o);
    }

    @Override
    public void setup() {
        setup(NAME, VSA_TYPE, new SignedValue());
    }
}
