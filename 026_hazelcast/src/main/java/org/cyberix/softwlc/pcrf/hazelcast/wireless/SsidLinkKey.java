/*
 * Composite key pairing an SSID name with a NAS key, used as the lookup key for SsidLinkLoader.
 * equals and hashCode compare both fields with the null-tolerant Objects helpers, and instances
 * order by SSID name, then NAS key. An instance can be written through Java serialization or
 * Hazelcast DataSerializable. The latter writes and reads the two fields in the same order, and
 * the empty constructor lets an instance exist before readData fills it.
 */
package org.cyberix.softwlc.pcrf.hazelcast.wireless;

import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.nio.serialization.DataSerializable;

import java.io.IOException;
import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class SsidLinkKey implements Serializable, DataSerializable, Comparable<SsidLinkKey> {

    private String ssidName;
    private String nasKey;

    public SsidLinkKey() {
    }

    public SsidLinkKey(String ssidName, String nasKey) {
        this.ssidName = ssidName;
        this.nasKey = nasKey;
    }

    public String getSsidName() {
        return ssidName;
    }

    public void setSsidName(String ssidName) {
        this.ssidName = ssidName;
    }

    public String getNasKey() {
        return nasKey;
    }

    public void setNasKey(String nasKey) {
        this.nasKey = nasKey;
    }

    @Override
    public String toString() {
        return "SsidLinkKey{" +
            "ssidName='" + ssidName + '\'' +
            ", nasKey='" + nasKey + '\'' +
            '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SsidLinkKey that = (SsidLinkKey) o;
        return Objects.equals(ssidName, that.ssidName) && Objects.equals(nasKey, that.nasKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ssidName, nasKey);
    }

    @Override
    public int compareTo(@NotNull SsidLinkKey o) {
        // Both fields must be non-null here, because Comparator.comparing uses natural String
        // order, which throws NullPointerException on null. Example: ("a","z") sorts before
        // ("b","a") because SSID names decide first.
        return Comparator.comparing(SsidLinkKey::getSsidName)
            .thenComparing(SsidLinkKey::getNasKey)
            .compare(this, o);
    }

    @Override
    public void writeData(ObjectDataOutput objectDataOutput) throws IOException {
        objectDataOutput.writeObject(ssidName);
        objectDataOutput.writeObject(nasKey);
    }

    @Override
    public void readData(ObjectDataInput objectDataInput) throws IOException {
        // Must read in the order writeData wrote: SSID name, then NAS key.
        ssidName = objectDataInput.readObject();
        nasKey = objectDataInput.readObject();
    }
}
