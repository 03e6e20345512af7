package org.cyberix.radius.nbi.object.request;

/**
 * An array of keys (MAC, IP address or domain of EMS tree objects).
 */
public class NbiKeyArray {
    private String[] key;

    public NbiKeyArray() {
    }

    public String[] getKey() {
        return key;
    }

    public void setKey(String[] key) {
        this.key = key;
    }
}
