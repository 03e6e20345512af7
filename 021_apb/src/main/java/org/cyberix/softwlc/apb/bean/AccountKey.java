/*
 * Identifies an account by the triple of user name, SSID and RADIUS domain, for use as a map or
 * sort key, and can be moved through both Java serialization and Hazelcast's DataSerializable
 * stream. equals, hashCode and compareTo all use the same three fields, so keys that are equal
 * also compare as zero.
 */
package org.cyberix.softwlc.apb.bean;

import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.nio.serialization.DataSerializable;

import java.io.IOException;
import java.io.Serializable;
import java.util.Objects;

import org.apache.commons.lang3.builder.CompareToBuilder;
import org.jetbrains.annotations.NotNull;

public class AccountKey implements Serializable, DataSerializable, Comparable<AccountKey> {

    private String username;
    private String ssid;
    private String radiusDomain;

    /**
     * Hazelcast creates the object through this no-argument constructor and then fills the fields
     * in readData.
     */
    public AccountKey() {}

    public AccountKey(String username, String ssid, String radiusDomain) {
        this.username = username;
        this.ssid = ssid;
        this.radiusDomain = radiusDomain;
    }

    public String getUsername() {
        return username;
    }

    public String getSsid() {
        return ssid;
    }

    public String getRadiusDomain() {
        return radiusDomain;
    }

    @Override
    public void writeData(ObjectDataOutput out) throws IOException {
        // The three strings go out in a fixed order that readData reads back in the same order;
        // changing one order without the other would swap field values.
        out.writeString(username);
        out.writeString(ssid);
        out.writeString(radiusDomain);
    }

    @Override
    public void readData(ObjectDataInput in) throws IOException {
        username = in.readString();
        ssid = in.readString();
        radiusDomain = in.readString();
    }

    @Override
    public String toString() {
        return  "AccountKey{" +
                "username='" + username + '\'' +
                ", ssid='" + ssid + '\'' +
                ", radiusDomain='" + radiusDomain + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AccountKey that = (AccountKey) o;
        // This calls equals on this key's own fields, so it needs username, ssid and radiusDomain
        // of this key to be non-null.
        return username.equals(that.username) &&
               ssid.equals(that.ssid) &&
               radiusDomain.equals(that.radiusDomain);
    }

    @Override
    public int hashCode() {
        return Objects.hash(username, ssid, radiusDomain);
    }

    @Override
    public int compareTo(@NotNull AccountKey o) {
        // Orders by username first, then ssid, then radiusDomain, with a null field sorting before
        // a non-null one; for example ("bob", "a", "d") sorts after ("alice", "z", "d") because
        // the user names already differ.
        return new CompareToBuilder()
                .append(this.username, o.username)
                .append(this.ssid, o.ssid)
                .append(this.radiusDomain, o.radiusDomain)
                .toComparison();
    }

}
