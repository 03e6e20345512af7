package org.cyberix.softwlc.notification.util;

/**
 * A versioned WebSocket subprotocol. Its text form joins name and version with a dot, since a
 * subprotocol name may not hold separators such as '/'.
 */
public final class Protocol {

    private final String name;
    private final String version;

    public Protocol(String name, String version) {
        this.name = name;
        this.version = version;
    }

    /**
     * @return the value for the Sec-WebSocket-Protocol header, for example "cyberix-ngw-api.1.0"
     */
    @Override
    public String toString() {
        return name + "." + version;
    }
}
