// Stand-in: the JRadius dictionary with the Cyberix vendor added to the standard one; loading it
// also lets JRadius parse Status-Server packets.
package net.jradius.dictionary.vsa_cyberix;

import java.util.Map;

import net.jradius.dictionary.AttributeDictionaryImpl;
import net.jradius.packet.StatusServer;

public class CyberixAttributeDictionaryImpl extends AttributeDictionaryImpl {

    static {
        StatusServer.register();
    }

    @Override
    public void loadVendorCodes(Map<Long, Class<?>> map) {
        super.loadVendorCodes(map);
        map.put((long) CyberixAttribute.VENDOR_ID, VSADictionaryImpl.class);
    }
}
