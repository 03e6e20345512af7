/*
 * Constant holder that cannot be instantiated: two table-name strings, two not-found message
 * texts, a root id of 1, and enums listing tree and property fields, object types and access
 * property names.
 */
package org.cyberix.softwlc.pcrf.common.ems;

public final class EmsConst {
  public static final String CYBERIX_OBJ_PROP_TABLE = "CYBERIX_OBJ_PROP";
  public static final String CYBERIX_MAIN_TREE_TABLE = "CYBERIX_MAIN_TREE";
  public static final String DOMAIN_NOT_FOUND = "Domain not found";
  public static final String IP_NOT_FOUND = "IP address not found";
  public static final int ROOT_ID = 1;

  public enum ELTEXMAINTREE {id, pid, etype, ename, esubtype, eversion}

  public enum ELTEXOBJPROP {id, pid, ename, elabel, etype, evalue, edescr, evisible}

  public enum ObjType {ESR}

  public enum AccessProp {IpAddress, BrasService, Domain, TunnelIpAddr, EsrMode, ClusterMode, NasIpAddress}

  private EmsConst() {
  }
}
