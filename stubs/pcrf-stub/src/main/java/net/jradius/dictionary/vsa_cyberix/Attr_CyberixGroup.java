// Stand-in: JRadius dictionary class of a Cyberix vendor attribute (the JRadius dictionary jar has no Cyberix vendor).
package net.jradius.dictionary.vsa_cyberix;

import java.io.Serializable;

import net.jradius.packet.attribute.value.StringValue;

public final class Attr_CyberixGroup extends CyberixAttribute {
    public static final String NAME = "Cyberix-Group";
    public static final int VSA_TYPE = 3;

    public Attr_CyberixGroup() {
        setup();
    }

    public Attr_CyberixGroup(Serializable o) {
        setup(o);
    }

    @Override
    public void setup() {
        setup(NAME, VSA_TYPE, new StringValue());
    }
}
