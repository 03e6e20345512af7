/*
 * Identifies one subscriber session in the Hazelcast user-session map by three strings: the BRAS
 * IP, the VRF and the session id. Equality and hashing use all three strings as written, while
 * ordering compares session id, then the BRAS address resolved to an IP, then VRF. The key
 * converts to and from a label-keyed map for JSON messages and to a compact "session@vrf@ip" text,
 * and Hazelcast moves it between members through writeData and readData.
 */
package org.cyberix.softwlc.pcrf.hazelcast.user;

import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.nio.serialization.DataSerializable;

import java.io.IOException;
import java.io.Serializable;
import java.net.Inet4Address;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;
import org.jetbrains.annotations.NotNull;

public class SessionKey implements Serializable, DataSerializable, Comparable<SessionKey> {
    private String brasIp;
    private String vrf;
    private String sessionId;

    /**
     * Hazelcast needs this no-arg constructor to create an empty instance and then fill it through
     * readData.
     */
    public SessionKey() {
    }

    public SessionKey(String brasIp, String vrf, String sessionId) {
        this.brasIp = brasIp;
        this.vrf = vrf;
        this.sessionId = sessionId;
    }

    public String getBrasIp() {
        return brasIp;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getVrf() {
        return vrf;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("SessionKey{");
        sb.append("brasIp='").append(brasIp).append('\'');
        sb.append(", vrf='").append(vrf).append('\'');
        sb.append(", sessionId='").append(sessionId).append('\'');
        sb.append('}');
        return sb.toString();
    }

    public String toHuman() {
        return getSessionId() + "@" + getVrf() + "@" + getBrasIp();
    }

    public Map<String, Object> toMap() {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        result.put(JsonMsgLabel.vrf.name(), vrf);
        result.put(JsonMsgLabel.session.name(), sessionId);
        result.put(JsonMsgLabel.nas_ip.name(), brasIp);
        return result;
    }

    /**
     * Returns null instead of a partial key when any of nas_ip, vrf or session is absent; present
     * values of any type are turned into strings with toString.
     */
    public static SessionKey fromMap(Map<String, Object> map) {
        Object nasIP = map.get(JsonMsgLabel.nas_ip.name());
        Object vrf = map.get(JsonMsgLabel.vrf.name());
        Object sessionID = map.get(JsonMsgLabel.session.name());
        if (nasIP == null || vrf == null || sessionID == null) {
            return null;
        }
        return new SessionKey(nasIP.toString(), vrf.toString(), sessionID.toString());
    }

    /**
     * Resolves brasIp and uses the address hash as a sort key; any failure, such as an
     * unresolvable host, gives 0, so such keys sort together. For a host name rather than a
     * literal IP, resolving may do a DNS lookup on each comparison.
     */
    private int getId() {
        try {
            return Inet4Address.getByName(brasIp).hashCode();
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(!(o instanceof SessionKey)) return false;
        SessionKey that = (SessionKey) o;
        return Objects.equals(brasIp, that.brasIp)
                && Objects.equals(vrf, that.vrf)
                && Objects.equals(sessionId, that.sessionId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(brasIp, vrf, sessionId);
    }

    @Override
    public int compareTo(@NotNull SessionKey o) {
        return Comparator
                .comparing(SessionKey::getSessionId)
                .thenComparing(SessionKey::getId)
                .thenComparing(SessionKey::getVrf)
                .compare(this, o);
    }

    /**
     * The field order here must match readData exactly, since the stream carries no field names.
     */
    @Override
    public void writeData(ObjectDataOutput out) throws IOException {
        out.writeObject(brasIp);
        out.writeObject(vrf);
        out.writeObject(sessionId);
    }

    @Override
    public void readData(ObjectDataInput in) throws IOException {
        brasIp = (String) in.readObject();
        vrf = (String) in.readObject();
        sessionId = (String) in.readObject();
    }

    public boolean isValid() {
        return brasIp != null && vrf != null && sessionId != null;
    }
}
