package org.cyberix.softwlc.notification.service;

/**
 * Class Constants
 */
public final class Constants {

    /**
     * Constant EMPTY=""
     */
    public static final String EMPTY = "";

    /**
     * Constant ZERO="0"
     */
    public static final String ZERO = "0";

    /**
     * Constant UNKNOWN="UNKNOWN"
     */
    public static final String UNKNOWN = "UNKNOWN";

    /**
     * Constant AMPERSAND="&"
     */
    public static final String AMPERSAND = "&";

    /**
     * Constant HTTP="http"
     */
    public static final String HTTP = "http";

    /**
     * Constant TEXT_MODE_ON="1"
     */
    public final static String TEXT_MODE_ON  = "1";

    /**
     * Constant CONFIG_FILE="application.conf"
     */
    public static final String CONFIG_FILE = "application.conf";

    /**
     * Constant CONFIG_DIR="/etc/cyberix-ngw"
     */
    public static final String CONFIG_DIR = "/etc/cyberix-ngw";

    /**
     * Constant GATEWAY_CONFIG_DIR="CONFIG_DIR/gateway.d"
     */
    public static final String GATEWAY_CONFIG_DIR = CONFIG_DIR + "/gateway.d";

    /**
     * Constant APP_VERSION="application.version"
     */
    public static final String APP_VERSION = "application.version";

    /**
     * Constant API_VERSION="api.version"
     */
    public static final String API_VERSION = "api.version";

    /**
     * Конструктор для Constants
     *
     * @throws UnsupportedOperationException if any.
     */
    private Constants() {
        // Blocks instantiation, including by reflection, so the class stays a holder of static
        // values only.
        throw new UnsupportedOperationException();
    }
}
