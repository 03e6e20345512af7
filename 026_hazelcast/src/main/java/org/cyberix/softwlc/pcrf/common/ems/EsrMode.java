/*
 * Maps a mode name to EsrMode by exact, case-sensitive constant match, returning Station when the
 * name is null or matches no constant.
 */
package org.cyberix.softwlc.pcrf.common.ems;

public enum EsrMode {
  Station, Client, StationCE, StationL2, StationLocalSoftGRE;

  public static EsrMode from(String esrMode) {
    if (null == esrMode) return Station;
    try {
      return EsrMode.valueOf(esrMode);
    } catch (IllegalArgumentException ie) {
      // ignore
    }
    return Station;
  }
}
