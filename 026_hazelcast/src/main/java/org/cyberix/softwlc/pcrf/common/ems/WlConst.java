/*
 * Constants for the wireless database: a config key string, a default connection JsonObject, table
 * names, and enums naming SSID columns and SSID parameter names. The class cannot be instantiated.
 */
package org.cyberix.softwlc.pcrf.common.ems;

import io.vertx.core.json.JsonObject;

public final class WlConst {

  public static final String SQL_WIRELESS = "sql.wireless";
  /**
   * Default JDBC settings: a local MySQL schema named wireless, UTF-8 encoding, 5000 ms connect
   * and socket timeouts, and a pool size of 48. The JsonObject is a shared mutable instance, so a
   * put on it changes the default for every user.
   */
  public static final JsonObject WIRELESS_DB_DEFAULT = new JsonObject().put("url", "jdbc:mysql://localhost/wireless?" +
    "useUnicode=true&characterEncoding=utf8&relaxAutoCommit=true&connectTimeout=5000&socketTimeout=5000")
    .put("user", "javauser")
    .put("password", "<db-password>")
    .put("max_pool_size", 48);

  public static final String CYBERIX_WIRELESS = "wireless";
  public static final String MYSQL_SSID = "mysqlSsid";
  public static final String MYSQL_SSID_LINK = "mysqlSsidLink";
  public static final String SSID_TABLE = "SSID";
  public static final String SSID_PARAMS_TABLE = "SSID_PARAMS";
  public static final String SSID_LINK_TABLE = "SSID_LINK";

  public enum SSID {id, name, descr, domain_name, create_date, status}

  public enum SSIDPARAMS {id, parent_id, param_name, param_value}

  public enum SsidParameter {
    vlanid, bridgeLocation, apCaptivePortalVirtualPortalName, radiusAcctPeriod, trafficModeVAP
    , status, switchCommunity, vrf, opt82Require, vlanPrio
  }

  private WlConst() {
  }
}
