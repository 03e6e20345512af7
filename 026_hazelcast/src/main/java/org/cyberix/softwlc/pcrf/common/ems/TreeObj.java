/*
 * Immutable record of a tree object: an IP string, an integer node and two separate domain
 * strings, shapingDomain and treeObjDomain, all set once in the constructor and read through
 * getters.
 */
package org.cyberix.softwlc.pcrf.common.ems;

public class TreeObj {
  private final String ip, shapingDomain, treeObjDomain;
  private final int node;

  /**
   * Both domain arguments are Strings, so passing them in swapped order compiles without warning;
   * the order is shaping domain, then tree object domain.
   */
  public TreeObj(String ip, int node, String shapingDomain, String treeObjDomain) {
    this.ip = ip;
    this.node = node;
    this.shapingDomain = shapingDomain;
    this.treeObjDomain = treeObjDomain;
  }

  public String getIp() {
    return ip;
  }

  public int getNode() {
    return node;
  }

  public String getShapingDomain() {
    return shapingDomain;
  }

  public String getTreeObjDomain() {
    return treeObjDomain;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("TreeObj{");
    sb.append("ip='").append(ip).append('\'');
    sb.append(", node=").append(node);
    sb.append(", shapingDomain='").append(shapingDomain).append('\'');
    sb.append(", treeObjDomain='").append(treeObjDomain).append('\'');
    sb.append('}');
    return sb.toString();
  }
}
