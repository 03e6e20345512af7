// Stand-in: JRadius dictionary class of a Cyberix vendor attribute (the JRadius dictionary jar has no Cyberix vendor).
package net.jradius.dictionary.vsa_cyberix;

import java.io.Serializable;

import net.jradius.packet.attribute.value.StringValue;

public final class Attr_CyberixUserState extends CyberixAttribute {
    public static final String NAME = "Cyberix-User-State";
    public static final int VSA_TYPE = 11;

    public Attr_CyberixUserState() {
        setup();
    }

    public Attr_CyberixUserState(Serializable o) {
        setup(o);
    }

    @Override
    public void setup() {
        setup(NAME, VSA_TYPE, new StringValue());
    }
}
