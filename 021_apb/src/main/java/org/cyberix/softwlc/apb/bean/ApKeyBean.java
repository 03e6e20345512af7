/*
 * Hazelcast key for an access point, built on its MAC string alone: equals, hashCode and the
 * serialized form all use only apMac, and a null MAC is allowed.
 */
package org.cyberix.softwlc.apb.bean;

import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.nio.serialization.DataSerializable;

import java.io.IOException;
import java.io.Serializable;
import java.util.Objects;

/**
 * Ключ точки доступа: MAC, присланный в subscribe-request.
 */
public class ApKeyBean implements Serializable, DataSerializable {

    private String apMac;

    /**
     * Hazelcast creates DataSerializable objects through this no-argument constructor and then
     * fills them through readData.
     */
    public ApKeyBean() {
    }

    public ApKeyBean(String apMac) {
        this.apMac = apMac;
    }

    public String getApMac() {
        return apMac;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(apMac, ((ApKeyBean) o).apMac);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(apMac);
    }

    @Override
    public String toString() {
        return "[ap-mac: " + apMac + "]";
    }

    /**
     * The field is written here and read back in readData in the same order; the two must change
     * together.
     */
    @Override
    public void writeData(ObjectDataOutput out) throws IOException {
        out.writeString(apMac);
    }

    @Override
    public void readData(ObjectDataInput in) throws IOException {
        apMac = in.readString();
    }
}
