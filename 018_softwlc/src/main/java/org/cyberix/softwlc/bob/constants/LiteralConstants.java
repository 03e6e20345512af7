/*
 * Holds string constants shared across the service: separators, SQL table aliases, error-entry
 * keys, status words, upper-case forms of the DEVICES and PROFILES column names, and the JSON keys
 * used in responses. EXTRA_FIELDS_JSON_NAMES links the column-name scheme to the JSON scheme for a
 * subset of the fields.
 */
package org.cyberix.softwlc.bob.constants;

import static java.util.Map.entry;

import java.util.Map;

/**
 * Класс для хранения общих констант, которые используются в разных классах
 */

public class LiteralConstants {

    public static final String UNDERSCORE = "_";

    public static final String COMMA_SPLITTER = ", ";

    public static final String SLASH = "/";

    public static final String DEFAULT_SPLITTER = ":";

    /**
     * These prefixes qualify column names with the aliases used in QueriesTemplates, pv for
     * PROFILES and d for DEVICES. For example, DEVICES_ALIAS + "mac" gives d.mac.
     */
    public static final String PROFILE_VALUES_ALIAS = "pv.";

    public static final String DEVICES_ALIAS = "d.";

    public static final String MESSAGE_ERROR_ENTRY = "message";

    public static final String TRACE_ERROR_ENTRY = "trace";

    public static final String STATUS_OK = "ok";

    public static final String STATUS_FAIL = "fail";

    /**
     * These are the column names in upper case. FW_VERSION, SERIAL_NUMBER, WIFI_USERS and KEY_NAME
     * fold the camel-case columns fwVersion, serialNumber, wifiUsers and keyName into single
     * upper-case words.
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

    /**
     * These are JSON keys. The hyphenated ones, such as firmware-version, serial-number,
     * full-address and wifi-users, differ from their column names by more than case.
     */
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

    public static final String JSON_UPDATED = "updated";

    public static final String JSON_ZIP = "zip";

    public static final String JSON_STREET = "street";

    public static final String JSON_HOUSE = "house";

    /**
     * Map.ofEntries builds an immutable map and rejects null or duplicate keys while the class
     * loads. It covers eleven columns and leaves out MAC, NAME, DOMAIN, REGION and KEY_NAME, so
     * get on those returns null. For example, get(FW_VERSION) gives "firmware-version".
     */
    public static final Map<String, String> EXTRA_FIELDS_JSON_NAMES = Map.ofEntries(
            entry(IP, JSON_IP),
            entry(OFFICE, JSON_OFFICE),
            entry(ZIP, JSON_ZIP),
            entry(CITY, JSON_CITY),
            entry(STREET, JSON_STREET),
            entry(HOUSE, JSON_HOUSE),
            entry(FW_VERSION, JSON_FW_VERSION),
            entry(SERIAL_NUMBER, JSON_SERIAL_NUMBER),
            entry(AVAILABLE, JSON_AVAILABLE),
            entry(UPTIME, JSON_UPTIME),
            entry(WIFI_USERS, JSON_WIFI_USERS)
            );

    /**
     * Lower-case name of the pid column, which both DEVICES and PROFILES carry.
     */
    public static final String PID = "pid";

    /**
     * The constructor is private and throws, so even a reflective call cannot produce an instance.
     */
    private LiteralConstants() {
        throw new IllegalStateException("Utility class");
    }

}
