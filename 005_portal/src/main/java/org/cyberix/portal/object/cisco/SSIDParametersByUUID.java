/*
 * An immutable value of four strings: an SSID name, its service and geo domains, and a portal
 * name. It has value equality and an ordering, so instances can serve as map keys or be sorted.
 */
package org.cyberix.portal.object.cisco;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class SSIDParametersByUUID implements Serializable, Comparable<SSIDParametersByUUID> {

  private final String ssidName;
  private final String serviceDomain;
  private final String geoDomain;

  private final String portalName;

  /** Constructor method */
  public SSIDParametersByUUID(String ssidName, String serviceDomain, String geoDomain,
      String portalName) {
    this.ssidName = ssidName;
    this.serviceDomain = serviceDomain;
    this.geoDomain = geoDomain;
    this.portalName = portalName;
  }

  public String getSsidName() {
    return ssidName;
  }

  public String getServiceDomain() {
    return serviceDomain;
  }

  public String getGeoDomain() {
    return geoDomain;
  }

  public String getPortalName() {
    return portalName;
  }

  @Override
  public String toString() {
    return "SSIDParametersByUUID{" +
        "ssidName='" + ssidName + '\'' +
        ", serviceDomain='" + serviceDomain + '\'' +
        ", geoDomain='" + geoDomain + '\'' +
        ", portalName='" + portalName + '\'' +
        '}';
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Uses getClass rather than instanceof, so an instance of a subclass never equals an instance
    // of this class.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    SSIDParametersByUUID that = (SSIDParametersByUUID) o;
    return Objects.equals(ssidName, that.ssidName) &&
        Objects.equals(serviceDomain, that.serviceDomain) &&
        Objects.equals(geoDomain, that.geoDomain) &&
        Objects.equals(portalName, that.portalName);
  }

  @Override
  public int hashCode() {
    // Built from the same four fields as equals, so equal objects get equal hash codes; null
    // fields are allowed here.
    return Objects.hash(ssidName, serviceDomain, geoDomain, portalName);
  }

  @Override
  public int compareTo(@NotNull SSIDParametersByUUID o) {
    // Orders by ssidName, then geoDomain before serviceDomain, then portalName; for example, (a,
    // g1, s9, p) sorts before (a, g2, s1, p). A null in any compared field throws
    // NullPointerException, because each key uses natural order.
    return Comparator
        .comparing(SSIDParametersByUUID::getSsidName)
        .thenComparing(SSIDParametersByUUID::getGeoDomain)
        .thenComparing(SSIDParametersByUUID::getServiceDomain)
        .thenComparing(SSIDParametersByUUID::getPortalName)
        .compare(this, o);
  }
}
