package org.cyberix.softwlc.hazelcast.radius;

import net.jradius.packet.AccessAccept;
import net.jradius.packet.AccessReject;
import net.jradius.packet.DisconnectACK;
import net.jradius.packet.RadiusResponse;

/** Authorization state of a session, stored as its number. */
public enum SessionAuthState {
    NONE(0), ACCEPTED(1), REJECTED(2), DISCONNECTED(3);

    private final int number;

    SessionAuthState(int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }

    /** The state a RADIUS answer of this class leaves the session in. */
    public static SessionAuthState getByClass(Class<? extends RadiusResponse> cls) {
        if (cls != null && AccessAccept.class.isAssignableFrom(cls)) return ACCEPTED;
        if (cls != null && AccessReject.class.isAssignableFrom(cls)) return REJECTED;
        if (cls != null && DisconnectACK.class.isAssignableFrom(cls)) return DISCONNECTED;
        return NONE;
    }
}
