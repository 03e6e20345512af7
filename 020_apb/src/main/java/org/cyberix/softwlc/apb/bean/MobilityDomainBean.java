/*
 * Holds a wireless domain key of SSID, RADIUS domain and mobility domain as a value object. Lombok
 * @Value makes the fields private final with getters, while @NonFinal leaves the class open to
 * subclassing. Equality, hashing and ordering all use the same three fields, so instances behave
 * consistently as map and sort keys.
 */
package org.cyberix.softwlc.apb.bean;

import java.io.Serializable;

import lombok.Value;
import lombok.experimental.NonFinal;
import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@Value
@NonFinal
public class MobilityDomainBean implements Serializable, Comparable<MobilityDomainBean> {

    private final String ssid;
    private final String radiusDomain;
    private final String mobilityDomain;

    /**
     * Проверяет, содержит ли текущий домен указанный домен. Обе сущности могут иметь null атрибуты.
     *
     * @param domainBean искомый домен мобильности
     * @return true - указанный домен включен в текущий.
     */
    public boolean involves(MobilityDomainBean domainBean) {
        // The builder starts out equal, so each null field in the argument acts as a wildcard and
        // an all-null argument matches any domain. For example, ("guest", null, null) is involved
        // in ("guest", "r1", "m1").
        EqualsBuilder nonNullEquals = new EqualsBuilder();
        if (domainBean.getSsid() != null) {
            nonNullEquals.append(ssid, domainBean.ssid);
        }
        if (domainBean.getRadiusDomain() != null) {
            nonNullEquals.append(radiusDomain, domainBean.radiusDomain);
        }
        if (domainBean.getMobilityDomain() != null) {
            nonNullEquals.append(mobilityDomain, domainBean.mobilityDomain);
        }
        return nonNullEquals.isEquals();
    }

    @Override
    public int compareTo(MobilityDomainBean o) {
        // Orders by SSID, then RADIUS domain, then mobility domain. CompareToBuilder places null
        // before any non-null value.
        return new CompareToBuilder()
            .append(ssid, o.ssid)
            .append(radiusDomain, o.radiusDomain)
            .append(mobilityDomain, o.mobilityDomain)
            .toComparison();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Using getClass rather than instanceof means a subclass instance never equals a base
        // instance.
        if (o == null || getClass() != o.getClass()) return false;
        MobilityDomainBean that = (MobilityDomainBean) o;
        return new EqualsBuilder()
            .append(ssid, that.ssid)
            .append(radiusDomain, that.radiusDomain)
            .append(mobilityDomain, that.mobilityDomain)
            .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
            .append(ssid)
            .append(radiusDomain)
            .append(mobilityDomain)
            .toHashCode();
    }

    @Override
    public String toString() {
        return "[ssid: " + ssid + ", mobility-domain: " + mobilityDomain + ", radius-domain: " + radiusDomain + "]";
    }
}
