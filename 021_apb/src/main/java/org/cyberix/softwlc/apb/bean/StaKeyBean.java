/*
 * Identifies a station by MAC, user name and mobility domain. Hazelcast partitions entries by the
 * mobility domain. An AccountKey is built from the user name and the domain's SSID and RADIUS
 * domain, then cached. Only the three base fields are serialized; the account key is rebuilt after
 * reading.
 */
package org.cyberix.softwlc.apb.bean;

import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.nio.serialization.DataSerializable;
import com.hazelcast.partition.PartitionAware;

import java.io.IOException;
import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Ключ станции: MAC, логин и MobilityDomain.
 * Партиционируется по MobilityDomain.
 */
public class StaKeyBean
        implements Serializable, Comparable<StaKeyBean>, DataSerializable, PartitionAware<MobilityDomainBean> {

    private String staMac;
    private String userName;
    private MobilityDomainBean mobilityDomain;

    /**
     * This is a cache filled by getAccountKey. It is not serialized, so it is null right after
     * readData.
     */
    private AccountKey accountKey;

    public StaKeyBean() {
    }

    public StaKeyBean(String staMac, String userName, MobilityDomainBean mobilityDomain) {
        this.staMac = staMac;
        this.userName = userName;
        this.mobilityDomain = mobilityDomain;
        // Builds the account key eagerly. A null mobilityDomain throws NullPointerException here.
        this.accountKey = getAccountKey();
    }

    public boolean hasAllFields() {
        // Both strings must be non-null and non-empty, and the domain non-null. A whitespace-only
        // MAC still passes.
        return StringUtils.isNotEmpty(userName) && (StringUtils.isNotEmpty(staMac)) && mobilityDomain != null;
    }

    public AccountKey getAccountKey() {
        // With a null mobilityDomain this throws NullPointerException. equals and hashCode call
        // it, so they throw too for such keys.
        if (this.accountKey == null) {
            this.accountKey = new AccountKey(this.userName, this.mobilityDomain.getSsid(), this.mobilityDomain.getRadiusDomain());
        }
        return this.accountKey;
    }

    @Override
    public int compareTo(StaKeyBean o) {
        // Orders by MAC, then user name, then domain. The account key is skipped because it is
        // derived from these fields.
        return new CompareToBuilder()
                .append(this.staMac, o.staMac)
                .append(this.userName, o.userName)
                .append(this.mobilityDomain, o.mobilityDomain)
                .toComparison();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The exact class must match, so an instance of a subclass is never equal to a plain
        // StaKeyBean.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        StaKeyBean that = (StaKeyBean) o;

        return new EqualsBuilder()
                .append(this.staMac, that.staMac)
                .append(this.userName, that.userName)
                .append(this.mobilityDomain, that.mobilityDomain)
                .append(this.getAccountKey(), that.getAccountKey())
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(this.staMac)
                .append(this.userName)
                .append(this.mobilityDomain)
                .append(getAccountKey())
                .toHashCode();
    }

    @Override
    public String toString() {
        return "[sta-mac: " + staMac + ", login: " + userName + ", mobility-domain: " + mobilityDomain + "]";
    }

    @Override
    public void writeData(ObjectDataOutput out) throws IOException {
        out.writeString(staMac);
        out.writeString(userName);
        out.writeObject(mobilityDomain);
    }

    @Override
    public void readData(ObjectDataInput in) throws IOException {
        // accountKey is not restored here; the first getAccountKey call rebuilds it from these
        // fields.
        staMac = in.readString();
        userName = in.readString();
        mobilityDomain = in.readObject(MobilityDomainBean.class);
    }

    @Override
    public MobilityDomainBean getPartitionKey() {
        // Keys with equal mobility domains map to the same partition, whatever their MAC or user
        // name.
        return mobilityDomain;
    }

    public String getStaMac() {
        return staMac;
    }

    public String getUserName() {
        return userName;
    }

    public MobilityDomainBean getMobilityDomain() {
        return mobilityDomain;
    }
}
