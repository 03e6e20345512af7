/*
 * Holds shared constants: placeholder values, URL scheme names, request flags, configuration
 * locations, version property keys and an SMPP connection timeout.
 */
package org.cyberix.softwlc.notification.service;

/** The class contains all constants used in project */
public final class Constants {
  /**
   * Throws even when called through reflection, so no instance of this class can exist.
   */
  private Constants() {
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }

  public static final String EMPTY = "";
  public static final String ZERO = "0";
  public static final String UNKNOWN = "UNKNOWN";

  public static final String AMPERSAND = "&";

  public static final String HTTP = "http";
  public static final String HTTPS = "https";

  public static final String HTTP_POST = "post";
  public static final String TEXT_MODE_ON = "1";

  public static final String CONFIG_FILE = "application.conf";
  public static final String CONFIG_DIR = "/etc/cyberix-ngw";
  /**
   * Resolves to /etc/cyberix-ngw/gateway.d.
   */
  public static final String GATEWAY_CONFIG_DIR = CONFIG_DIR + "/gateway.d";

  // Keys of property file
  public static final String APP_VERSION = "application.version";
  /**
   * Also used as a map key by NotificationGwVersionHolder.
   */
  public static final String API_VERSION = "api.version";

  /**
   * 5000 ms is 5 seconds.
   */
  public static final int DEFAULT_SMPP_CONNECTION_TIMEOUT_MS = 5000;
}
