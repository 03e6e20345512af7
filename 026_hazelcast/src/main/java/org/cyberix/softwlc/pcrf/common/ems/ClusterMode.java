/*
 * Maps a mode name to ClusterMode by exact, case-sensitive constant match, returning None for null
 * or unknown names.
 */
package org.cyberix.softwlc.pcrf.common.ems;

public enum ClusterMode {
  None, Master, Node;

  public static ClusterMode from(String clMode) {
    if (null == clMode) return None;
    try {
      return ClusterMode.valueOf(clMode);
    } catch (IllegalArgumentException ie) {
      // ignore
    }
    return None;
  }
}
