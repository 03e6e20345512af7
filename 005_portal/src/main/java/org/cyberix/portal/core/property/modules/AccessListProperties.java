package org.cyberix.portal.core.property.modules;

/**
 * Property names of {@link org.cyberix.portal.core.property.Module#ACCESS_LIST}. Both hold a JSON
 * object with the "name" and "domain" of the linked hotspot access list.
 */
public final class AccessListProperties {

  /** The MAC access list linked to the portal. */
  public static final String MAC_LIST_PARAMS = "macListParams";

  /** The default access list linked to the portal. */
  public static final String DEF_LIST_PARAMS = "defListParams";

  private AccessListProperties() {
  }

}
