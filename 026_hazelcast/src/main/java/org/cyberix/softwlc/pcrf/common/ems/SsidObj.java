/*
 * Immutable holder for one SSID's settings: name, domain, VLAN number, portal and VRF, all fixed
 * in the constructor and read through getters. toString prints every field, vrf included, on one
 * line.
 */
package org.cyberix.softwlc.pcrf.common.ems;

public class SsidObj {
  private final int vlan;
  private final String ssid, domain, portal, vrf;

  /**
   * The argument order (ssid, domain, vlan, portal, vrf) differs from the field declaration order,
   * so check positions when adding fields.
   */
  public SsidObj(String ssid, String domain, int vlan, String portal, String vrf) {
    this.ssid = ssid;
    this.domain = domain;
    this.vlan = vlan;
    this.portal = portal;
    this.vrf = vrf;
  }

  public String getSsid() {
    return ssid;
  }

  public String getDomain() {
    return domain;
  }

  public int getVlan() {
    return vlan;
  }

  public String getPortal() {
    return portal;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("SsidObj{");
    sb.append("ssid='").append(ssid).append('\'');
    sb.append(", domain='").append(domain).append('\'');
    sb.append(", vlan=").append(vlan);
    sb.append(", portal='").append(portal).append('\'');
    sb.append(", vrf='").append(vrf).append('\'');
    sb.append('}');
    return sb.toString();
  }

  public String getVrf() {
    return vrf;
  }

}
