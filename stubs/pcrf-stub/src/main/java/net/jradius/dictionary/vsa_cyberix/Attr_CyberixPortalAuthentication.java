// Stand-in: JRadius dictionary class of a Cyberix vendor attribute (the JRadius dictionary jar has no Cyberix vendor).
package net.jradius.dictionary.vsa_cyberix;

import java.io.Serializable;

import net.jradius.packet.attribute.value.StringValue;

public final class Attr_CyberixPortalAuthentication extends CyberixAttribute {
    public static final String NAME = "Cyberix-Portal-Authentication";
    public static final int VSA_TYPE = 4;

    public Attr_CyberixPortalAuthentication() {
        setup();
    }

    public Attr_CyberixPortalAuthentication(Serializable o) {
        setup(o);
    }

    @Override
    public void setup() {
        setup(NAME, VSA_TYPE, new StringValue());
    }
}
