package org.cyberix.portal.core;

/**
 * A tariff offered on a portal: the tariff code and the title the portal shows for it.
 */
public class TariffLink {

  private final String code;
  private final String displayName;

  public TariffLink(String code, String displayName) {
    this.code = code;
    this.displayName = displayName;
  }

  public String getCode() {
    return code;
  }

  public String getDisplayName() {
    return displayName;
  }

}
