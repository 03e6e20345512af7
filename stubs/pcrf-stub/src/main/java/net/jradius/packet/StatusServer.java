// Stand-in: the RADIUS Status-Server request (RFC 5997, code 12), which JRadius 1.1.5 does not have.
package net.jradius.packet;

import java.lang.reflect.Field;
import java.util.Map;

public class StatusServer extends RadiusRequest {
    public static final byte CODE = 12;
    private static final long serialVersionUID = 1L;

    public StatusServer() {
        code = CODE;
    }

    /** Lets PacketFactory parse code 12 into this class. */
    @SuppressWarnings("unchecked")
    public static void register() {
        try {
            Field f = PacketFactory.class.getDeclaredField("codeMap");
            f.setAccessible(true);
            ((Map<Integer, Class<?>>) f.get(null)).putIfAbsent((int) CODE, StatusServer.class);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
