/*
 * Holds an SSID, a RADIUS domain and a mobility domain, and serves both as a plain value and as a
 * match pattern. involves treats its argument as a pattern whose null fields act as wildcards,
 * while equals, hashCode and compareTo compare all three fields exactly. Serialization writes the
 * fields in a fixed order that readData reads back in the same order.
 */
package org.cyberix.softwlc.apb.bean;

import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.nio.serialization.DataSerializable;

import java.io.IOException;
import java.io.Serializable;

import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class MobilityDomainBean implements Serializable, Comparable<MobilityDomainBean>, DataSerializable {

    private String ssid;
    private String radiusDomain;
    private String mobilityDomain;

    // Проверка параметра этого Bean'а на попадание с тем значением, что задано в предикате
    public boolean involves(MobilityDomainBean domainBean) {
        // Only the pattern's non-null fields are appended, so a pattern with all three fields null
        // appends nothing and matches every bean. Example: the pattern ("guest", null, null)
        // matches ("guest", "r1", "m1") and ("guest", "r2", "m9") but not ("office", "r1", "m1").
        EqualsBuilder nonNullEquals = new EqualsBuilder();
        if (domainBean.getSsid() != null)
            nonNullEquals.append(this.ssid, domainBean.ssid);
        if (domainBean.getRadiusDomain() != null)
            nonNullEquals.append(this.radiusDomain, domainBean.radiusDomain);
        if (domainBean.getMobilityDomain() != null)
            nonNullEquals.append(this.mobilityDomain, domainBean.mobilityDomain);

        return nonNullEquals.isEquals();
    }

    @Override
    public int compareTo(MobilityDomainBean o) {
        // Orders by ssid, then radius domain, then mobility domain; a null field sorts before a
        // non-null one.
        return new CompareToBuilder()
                .append(this.ssid, o.ssid)
                .append(this.radiusDomain, o.radiusDomain)
                .append(this.mobilityDomain, o.mobilityDomain)
                .toComparison();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MobilityDomainBean that = (MobilityDomainBean) o;
        return new EqualsBuilder()
                .append(this.ssid, that.ssid)
                .append(this.radiusDomain, that.radiusDomain)
                .append(this.mobilityDomain, that.mobilityDomain)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Built from the same three fields as equals, so equal beans get equal hashes and work as
        // HashSet elements.
        return new HashCodeBuilder(17, 37)
                .append(ssid)
                .append(radiusDomain)
                .append(mobilityDomain)
                .toHashCode();
    }

    public String toString() {
        return "[ssid: " + ssid + ", mobility-domain: " + mobilityDomain + ", radius-domain: " + radiusDomain + "]";
    }

    @Override
    public void writeData(ObjectDataOutput out) throws IOException {
        // The order ssid, radius domain, mobility domain must stay the same as in readData.
        out.writeString(ssid);
        out.writeString(radiusDomain);
        out.writeString(mobilityDomain);
    }

    @Override
    public void readData(ObjectDataInput in) throws IOException {
        ssid = in.readString();
        radiusDomain = in.readString();
        mobilityDomain = in.readString();
    }

    public String getSsid() {return ssid;}

    public String getRadiusDomain() {return radiusDomain;}

    public String getMobilityDomain() {return mobilityDomain;}

    /**
     * Hazelcast creates the object through this no-argument constructor and then calls readData.
     */
    public MobilityDomainBean() {}
    public MobilityDomainBean(String ssid, String radiusDomain, String mobilityDomain) {
        this.ssid = ssid;
        this.radiusDomain = radiusDomain;
        this.mobilityDomain = mobilityDomain;
    }
}
