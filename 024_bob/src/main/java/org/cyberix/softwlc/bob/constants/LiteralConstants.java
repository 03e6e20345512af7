/*
 * Holds shared string literals: separators, SQL table alias prefixes, status and error entry
 * names, upper-case field keys, and the JSON key names used in responses.
 */
package org.cyberix.softwlc.bob.constants;

public class LiteralConstants {
    public static final String UNDERSCORE = "_";
    public static final String COMMA_SPLITTER = ", ";
    public static final String SLASH = "/";
    public static final String DEFAULT_SPLITTER = ":";

    /**
     * These prefixes match the table aliases d and pv in the query templates, so a map key such as
     * "d.updated" names a column of the aliased table.
     */
    public static final String PROFILE_VALUES_ALIAS = "pv.";
    public static final String DEVICES_ALIAS = "d.";

    public static final String MESSAGE_ERROR_ENTRY = "message";
    public static final String TRACE_ERROR_ENTRY = "trace";
    public static final String STATUS_OK = "ok";
    public static final String STATUS_FAIL = "fail";

    /**
     * Upper-case field keys, kept separate from the JSON_ names below, which use camel case or
     * hyphens.
     */
    public static final String IP = "IP";
    public static final String OFFICE = "OFFICE";
    public static final String ZIP = "ZIP";
    public static final String CITY = "CITY";
    public static final String STREET = "STREET";
    public static final String HOUSE = "HOUSE";
    public static final String DOMAIN = "DOMAIN";
    public static final String REGION = "REGION";
    public static final String FW_VERSION = "FWVERSION";
    public static final String SERIAL_NUMBER = "SERIALNUMBER";
    public static final String AVAILABLE = "AVAILABLE";
    public static final String UPTIME = "UPTIME";
    public static final String WIFI_USERS = "WIFIUSERS";
    public static final String MAC = "MAC";
    public static final String NAME = "NAME";
    public static final String KEY_NAME = "KEYNAME";

    public static final String JSON_NAME = "apName";
    public static final String JSON_ID = "apID";
    public static final String JSON_GROUP = "apGroup";
    public static final String JSON_RTC_GROUP = "apRtcGroup";
    public static final String JSON_GROUP_CITY = "grCity";
    public static final String JSON_GROUP_REGION = "grRegion";
    public static final String JSON_IP = "ip";
    public static final String JSON_OFFICE = "office";
    public static final String JSON_CITY = "city";
    public static final String JSON_FW_VERSION = "firmware-version";
    public static final String JSON_SERIAL_NUMBER = "serial-number";
    public static final String JSON_FULL_ADDRESS = "full-address";
    public static final String JSON_AVAILABLE = "available";
    public static final String JSON_UPTIME = "uptime";
    public static final String JSON_WIFI_USERS = "wifi-users";
    public static final String JSON_MAC = "mac";

    /**
     * The JSON_MAC value "mac" is also the path-variable name the device handler reads, and
     * JSON_UPDATED forms its "d.updated" key.
     */
    public static final String PID = "pid";
    public static final String JSON_UPDATED = "updated";

    /**
     * Throwing here blocks instantiation even through reflection, so the class only ever serves
     * its static constants.
     */
    private LiteralConstants() {
        throw new IllegalStateException("Utility class");
    }
}
