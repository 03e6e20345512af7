/*
 * Holds the string names of attributes and properties shared across the program as public
 * constants, and cannot be instantiated. Several names repeat under a second constant (for example
 * USER_BLOCKED and RAD_ATTR_USER_DEACTIVATED share one value), so changing one string without the
 * other splits lookups that are meant to match. Names ending in -%d are String.format templates
 * that need a scenario number, and PASSWORD_TYPES groups the two password attribute names.
 */
package org.cyberix.mercury.object;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.cyberix.mercury.exception.UtilityClassInstantiationException;

public final class MercuryConstants
{
    //system-wide
    public static final String RAD_ATTR_USER_CREATE_DATE = "Cyberix-User-Create-Date";
    public static final String RAD_ATTR_USER_EXPIRES = "Cyberix-User-Expires";
    public static final String RAD_ATTR_VALIDITY_PERIOD = "Cyberix-Validity-Period";
    public static final String RAD_ATTR_USER_DEACTIVATED = "Cyberix-User-Deactivated";
    public static final String RAD_ATTR_USER_DEACTIVATION_EXPIRES = "Cyberix-User-Deactivation-Expires";
    public static final String RAD_ATTR_CALLING_STATION_ID = "Calling-Station-Id";
    public static final String RAD_ATTR_CALLED_STATION_ID = "Called-Station-Id";
    public static final String RAD_ATTR_CLEARTEXT_PASSWORD = "Cleartext-Password";
    public static final String RAD_ATTR_NT_PASSWORD = "NT-Password";
    /**
     * Tariff.getScenarioAttributes uses this name and the next as reply attributes holding the
     * scenario id and the start time in epoch seconds.
     */
    public static final String RAD_ATTR_CYBERIX_USER_STATE = "Cyberix-User-State";
    public static final String RAD_ATTR_CYBERIX_STATE_BEGIN_DATE = "Cyberix-State-Begin-Date";
    /**
     * Per-scenario traffic and work-time limits are copied into the reply under this name and the
     * next, replacing their -%d names.
     */
    public static final String RAD_ATTR_CYBERIX_TRAFFIC_LIMIT = "Cyberix-Traffic-Limit";
    public static final String RAD_ATTR_CYBERIX_WORK_TIME_LIMIT = "Cyberix-Work-Time-Limit";
    /**
     * Tariff.isHotspot looks this name up among PORTAL attributes and reads its value as a
     * boolean.
     */
    public static final String PRT_ATTR_PORTAL_ONLY = "Cyberix-Tariff-Portal-Only";

    public static final String RAD_STAT_USER_ID = "radstatUserId";
    public static final String RAD_STAT_USER_UPDATE_DATE = "radstatUserUpdated";

    //user attributes
    public static final String PRT_ATTR_CYBERIX_STATE_ON = "Cyberix-State-On-%d";
    /**
     * Each -%d template is filled with a scenario id by String.format;
     * Tariff.getScenarioAttributes turns scenario 2 into Cyberix-State-On-2 and, through the two
     * limit templates, looks up Cyberix-State-Traffic-Limit-2 and Cyberix-State-Work-Time-Limit-2.
     */
    public static final String PRT_ATTR_CYBERIX_STATE_WORK_TIME_LIMIT =
        "Cyberix-State-Work-Time-Limit-%d";
    public static final String PRT_ATTR_CYBERIX_STATE_TRAFFIC_LIMIT = "Cyberix-State-Traffic-Limit-%d";
    public static final String PRT_ATTR_CYBERIX_STATE_EXTERNAL_URL = "Cyberix-State-External-Url-%d";
    public static final String PRT_ATTR_CYBERIX_STATE_SESSION_TIMEOUT = "Cyberix-State-Session-Timeout-%d";
    public static final String PRT_ATTR_CYBERIX_STATE_START_SESSION_BEFORE_REDIRECT =
        "Cyberix-State-Start-Session-Before-Redirect-%d";
    public static final String PRT_ATTR_CYBERIX_STATE_RESET_PERIOD = "Cyberix-State-Reset-Period-%d";
    public static final String RAD_ATTR_CYBERIX_DOMAIN = "Cyberix-Domain";
    public static final String PRT_ATTR_SITE_DOMAIN = "site.domain";
    public static final String PRT_ATTR_SITE_NEW_NAME = "site.new.name";
    /**
     * Tariff.setType marks a tariff PCRF when a BRAS-typed attribute with this name has the value
     * true.
     */
    public static final String TARIFF_ATTR_BRAS = "Cyberix-Tariff-Bras";

    //user attributes reply
    public static final String RAD_ATTR_CYBERIX_CATEGORY = "Cyberix-User-Category";
    public static final String RAD_ATTR_CYBERIX_SSID_SECURITY = "Cyberix-Ssid-Security";
    public static final String RAD_ATTR_CYBERIX_SSID_TYPE = "Cyberix-Ssid-Type";
    public static final String RAD_ATTR_CYBERIX_AP_DOMAIN = "Cyberix-AP-Domain";
    public static final String RAD_ATTR_DEV_TYPE = "Cyberix-User-Dev-Type";
    public static final String RAD_ATTR_DEV_OS = "Cyberix-User-Dev-Os";
    public static final String RAD_ATTR_DEV_BROWSER = "Cyberix-User-Dev-Browser";
    public static final String RAD_ATTR_DEV_VENDOR = "Cyberix-User-Dev-Vendor";
    public static final String RAD_ATTR_PORTAL_LANG = "Cyberix-User-Portal-Lang";
    public static final String RAD_ATTR_AUTH_TYPE = "Cyberix-User-Auth-Type";
    public static final String AD_PERMISSION = "Advertising-Permitted";
    public static final String RAD_ATTR_TLS_CERT_SERIAL = "TLS-Client-Cert-Serial";
    public static final String RAD_ATTR_NAS_IP = "NAS-IP-Address";

    //user attributes auth
    public static final String AUTH_ATTR_CYBERIX_BUILT_IN = "Cyberix-Built-In";

    //user check attributes
    public static final String OPERATOR_FAMILY = "Operator-Family";
    public static final String OPERATOR_NAME = "Operator-Name";
    public static final String OPERATOR_DIVISION = "Operator-Division";
    public static final String OPERATOR_POSITION = "Operator-Position";
    public static final String OPERATOR_EMAIL = "Operator-Email";
    public static final String OPERATOR_PHONE = "Operator-Phone";
    public static final String OPERATOR_SSID = "Operator-SSID";
    public static final String OPERATOR_DESCRIPTION = "Operator-Description";
    public static final String OPERATOR_LEGAL_ID = "Operator-Legal-Id";
    /**
     * Same string as RAD_ATTR_CALLING_STATION_ID, so both constants address one attribute.
     */
    public static final String PROP_MAC_ADDRESS = "Calling-Station-Id";

    //tariff groupcheck attrs
    public static final String USER_BLOCKED = "Cyberix-User-Deactivated";
    /**
     * USER_BLOCKED above and the two dates here repeat the values of RAD_ATTR_USER_DEACTIVATED,
     * RAD_ATTR_USER_CREATE_DATE and RAD_ATTR_USER_EXPIRES; Tariff.setDeactivated matches
     * USER_BLOCKED against GROUPCHECK attributes with the exact value true.
     */
    public static final String USER_START_DATE = "Cyberix-User-Create-Date";
    public static final String USER_END_DATE = "Cyberix-User-Expires";
    public static final String HOTSPOT_INACTIVE = "Cyberix-Hotspot-Inactive";

    public static final String CLIENT_OPERATOR_NAME = "Operator-Creator-Name";
    public static final String CLIENT_OPERATOR_FAMILY = "Operator-Creator-Family";
    public static final String CLIENT_OPERATOR_PHONE = "Operator-Creator-Phone";

    public static final String CYBERIX_REGISTRATION_NUMBER = "Cyberix-Registration-Number";
    public static final String CYBERIX_ROOM_NUMBER = "Cyberix-Room-Number";
    public static final String CYBERIX_HOTEL_ID = "Cyberix-Hotel-Id";

    /**
     * Contains exactly the cleartext and NT password attribute names.
     */
    public static final Set<String> PASSWORD_TYPES = new HashSet<>(Arrays.asList(
        RAD_ATTR_CLEARTEXT_PASSWORD, RAD_ATTR_NT_PASSWORD));

    /**
     * Always throws, so the constants are reached only statically.
     */
    private MercuryConstants()
    {
        throw new UtilityClassInstantiationException();
    }
}
