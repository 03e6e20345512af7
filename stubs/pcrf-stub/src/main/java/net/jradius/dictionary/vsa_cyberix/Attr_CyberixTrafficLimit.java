// Stand-in: JRadius dictionary class of a Cyberix vendor attribute (the JRadius dictionary jar has no Cyberix vendor).
package net.jradius.dictionary.vsa_cyberix;

import java.io.Serializable;

import net.jradius.packet.attribute.value.SignedValue;

public final class Attr_CyberixTrafficLimit extends CyberixAttribute {
    public static final String NAME = "Cyberix-Traffic-Limit";
    public static final int VSA_TYPE = 12;

    public Attr_CyberixTrafficLimit() {
        setup();
    }

    public Attr_CyberixTrafficLimit(Serializable o) {
        setup(o);
    }

    @Override
    public void setup() {
        setup(NAME, VSA_TYPE, new SignedValue());
    }
}
