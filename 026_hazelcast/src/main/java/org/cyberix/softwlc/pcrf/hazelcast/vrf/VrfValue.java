/*
 * Holds a VRF's RADIUS secret and CoA port as a serializable pair that is set once in the
 * constructor and only read afterwards.
 */
package org.cyberix.softwlc.pcrf.hazelcast.vrf;

import java.io.Serializable;

/** The RADIUS secret and CoA port of a VRF. */
public class VrfValue implements Serializable {

    private final String secret;
    private final int port;

    public VrfValue(String secret, int port) {
        this.secret = secret;
        this.port = port;
    }

    public String getSecret() {
        return secret;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        // Prints only the port, so the secret never appears in this text.
        return "VrfValue{port=" + port + '}';
    }
}
