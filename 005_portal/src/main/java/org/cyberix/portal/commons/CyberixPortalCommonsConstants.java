/*
 * Holds shared string keys and fixed values for the portal: names of X-Cyberix HTTP headers,
 * request parameter and attribute names for BRAS and Cisco parameters, dotted keys for stored
 * values, a cache period and the promo banner link list. Some constants share a value, such as
 * BRAS_NAS_MAC and NAS_MAC, so they address the same key.
 */
package org.cyberix.portal.commons;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.cyberix.portal.core.resource.LinkName;

/**
 * Cyberix portal constants
 */
public final class CyberixPortalCommonsConstants {

  /**
   * Throws even when reached through reflection, so no instance can exist and every member is used
   * statically.
   */
  private CyberixPortalCommonsConstants() {
    throw new UnsupportedOperationException();
  }

  /**
   * Every header name here starts with X-Cyberix-CP except X_CYBERIX_NAS_IP, which has no CP part.
   */
  public static final String X_CYBERIX_CP_DOMAIN = "X-Cyberix-CP-Domain";
  public static final String X_CYBERIX_CP_SSID = "X-Cyberix-CP-SSID";
  public static final String X_CYBERIX_CP_NAME = "X-Cyberix-CP-Name";
  public static final String X_CYBERIX_CP_SECRET = "X-Cyberix-CP-Secret";
  public static final String X_CYBERIX_NAS_IP = "X-Cyberix-NAS-IP";
  public static final String X_CYBERIX_CP_STATE = "X-Cyberix-CP-State";
  public static final String X_CYBERIX_CP_SESSION_END_REASON = "X-Cyberix-CP-Session-End-Reason";
  public static final String X_CYBERIX_CP_SESSION_BOUND = "X-Cyberix-CP-Session-Bound";

  public static final String X_CYBERIX_CP_CLIENT_MAC = "X-Cyberix-CP-Client-MAC";

  public static final String X_CYBERIX_CP_CLIENT_IP = "X-Cyberix-CP-Client-IP";

  public static final String X_CYBERIX_CP_AP_MAC = "X-Cyberix-CP-AP-MAC";

  /**
   * user login who authorize
   */
  public static final String X_CYBERIX_CP_CLIENT_LOGIN = "X-Cyberix-CP-Client-Login";

  public static final String X_CYBERIX_CP_AP_IP_ALIAS = "X-Cyberix-CP-AP-IP-Alias";

  public static final String X_CYBERIX_CP_AP_LOCATION = "X-Cyberix-CP-AP-Location";

  /**
   * request params and attribute BRAS
   */
  public static final String BRAS = "bras";

  /**
   * request params and attribute for detect access point id
   */
  public static final String AP = "ap";

  /**
   * bras param bras nas ip address
   */
  public static final String BRAS_NAS_IP = "nasIp";

  /**
   * Has the same value as NAS_MAC, so both constants name one key.
   */
  public static final String BRAS_NAS_MAC = "nas.mac";

  /**
   * bras param bras client mac address
   */
  public static final String BRAS_CLIENT_MAC = "clientMac";

  /**
   * bras param bras client ip address
   */
  public static final String BRAS_CLIENT_IP = "clientIp";

  /**
   * bras param bras session id
   */
  public static final String BRAS_SESSION_ID = "sessionId";

  /**
   * bras param bras vrf
   */
  public static final String BRAS_VRF = "vrf";

  /**
   * bras param bras loc and bras param ap location
   */
  public static final String BRAS_LOC = "loc";

  /**
   * bras param location layer 2
   */
  public static final String BRAS_L2LOC = "L2loc";

  public static final String PORTAL_NAME = "name";

  public static final String NAS_IP = "nas.ip";
  public static final String NAS_MAC = "nas.mac";
  public static final String NAS_IP_ALIAS = "nas.ip.alias";
  public static final String AP_DOMAIN = "ap.domain";
  public static final String CLIENT_MAC = "client.mac";
  public static final String CLIENT_IP = "client.ip";
  public static final String AUTHORIZED_LOGIN = "client.username";
  public static final String SSID_NAME = "ssid";
  public static final String SSID_DOMAIN = "domain";
  public static final String ERRORS_COUNT = "session.errors.count";

  /**
   * Has the same value as BRAS_SESSION_ID, and VRF below equals BRAS_VRF, so each BRAS parameter
   * name and its matching key are the same string.
   */
  public static final String SESSION_ID = "sessionId";
  public static final String VRF = "vrf";
  public static final String TARIFF = "tariff";

  public static final String APPLE = "apple";

  /**
   * These names mix snake_case and camelCase, so each must be used exactly as spelled.
   */
  public static final String CISCO_REDIRECT = "redirect";
  public static final String CISCO_SWITCH_URL = "switch_url";
  public static final String CISCO_AP_MAC = "ap_mac";
  public static final String CISCO_CLIENT_MAC = "client_mac";
  public static final String CISCO_WLAN = "wlan";
  public static final String CISCO_STATUS_CODE = "statusCode";

  /**
   * One year in seconds is 365 × 86,400 = 31,536,000, which fits in an int, so the cast loses
   * nothing.
   */
  public static final int DEFAULT_RESOURCE_CACHE_PERIOD = (int) Duration.ofDays(365).getSeconds();

  /**
   * Fixed order is start image, then final image. The wrapper rejects add or remove with
   * UnsupportedOperationException, so callers must copy the list before changing it.
   */
  public static final List<LinkName> PROMO_BANNERS = Collections.unmodifiableList(
      Arrays.asList(LinkName.PROMO_START_IMAGE, LinkName.PROMO_FINAL_IMAGE));

}
