/*
 * Immutable map key that identifies an access point by its NAS IP and AP id, with equals and
 * hashCode based on those two values.
 */
package org.cyberix.radius.nbi.object.statistics;

import java.util.Objects;

/**
 * Key of the accounting totals of an access point: NAS IP address and AP id.
 */
public class AcctApKey {
    private final String ip;
    private final String apId;

    public AcctApKey(String ip, String apId) {
        this.ip = ip;
        this.apId = apId;
    }

    public String getIp() {
        return ip;
    }

    public String getApId() {
        return apId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AcctApKey)) {
            return false;
        }
        AcctApKey other = (AcctApKey) o;
        // Objects.equals treats two null fields as equal, so keys with a null ip or apId still
        // compare consistently.
        return Objects.equals(ip, other.ip) && Objects.equals(apId, other.apId);
    }

    @Override
    public int hashCode() {
        // Must hash the same two fields that equals compares, so equal keys land in the same hash
        // bucket.
        return Objects.hash(ip, apId);
    }
}
