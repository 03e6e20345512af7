/*
 * Two-part map key of NAS address and interface, with value equality and Hazelcast
 * DataSerializable encoding. The no-argument constructor lets Hazelcast create an empty key before
 * readData fills both fields.
 */
package org.cyberix.softwlc.hazelcast.mysql;

import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.nio.serialization.DataSerializable;

import java.io.IOException;
import java.io.Serializable;

/**
 * Map key built from a NAS address and an interface; either part may be null, and equals and
 * hashCode treat null parts as equal.
 */
public class SubnetKey implements Serializable, DataSerializable {
    private String nas;
    private String intf;

    public SubnetKey() {}

    public SubnetKey(String nas, String intf) {
        this.nas = nas;
        this.intf = intf;
    }

    public String getNas() {
        return nas;
    }

    public String getIntf() {
        return intf;
    }

    public String toHuman() {
        return getIntf() + "@" + getNas();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("SubnetKey{");
        sb.append("nas='").append(nas).append('\'');
        sb.append(", intf='").append(intf).append('\'');
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SubnetKey that = (SubnetKey) o;

        // A part matches the other key's part only when both are null or both are equal strings.
        if (nas != null ? !nas.equals(that.nas) : that.nas != null) return false;
        return intf != null ? intf.equals(that.intf) : that.intf == null;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal keys hash alike. A null part counts as 0, so an
        // all-null key hashes to 0.
        int result = nas != null ? nas.hashCode() : 0;
        result = 31 * result + (intf != null ? intf.hashCode() : 0);
        return result;
    }

    /**
     * The field order must match readData, because the stream carries no field names.
     */
    @Override
    public void writeData(ObjectDataOutput out) throws IOException {
        out.writeObject(nas);
        out.writeObject(intf);
    }

    @Override
    public void readData(ObjectDataInput in) throws IOException {
        // Reads nas, then intf, the order writeData wrote them; changing one side only would swap
        // the fields.
        nas = in.readObject();
        intf = in.readObject();
    }
}
