/*
 * Shared string constants, all implicitly public static final because they are interface fields.
 * They fall into subscriber policy keys prefixed "subscriber:", filter action values, and
 * attribute names. The last group holds "Operator-" fields, "Cyberix-" fields and a few others.
 * The interface declares no methods, so implementing it or referring to it only gives access to
 * these values.
 */
package org.cyberix.radius.nbi.storage.wificab;

public interface PortalConst {

    /**
     * Keys share the "subscriber:" prefix, and the value is what gets matched.
     * SUBSCRIBER_PRIORITY, for example, holds "subscriber:precedence".
     */
    String SUBSCRIBER_VRF = "subscriber:vrf";
    String SUBSCRIBER_TRAFFIC = "subscriber:traffic-class";
    String SUBSCRIBER_FILTER_ID = "subscriber:filter-id";
    String SUBSCRIBER_FILTER_ACT = "subscriber:filter-action";
    String SUBSCRIBER_FILTER_REDIR_URL = "subscriber:filter-redirect-url";
    String SUBSCRIBER_FILTER_DEF_ACT = "subscriber:filter-default-action";
    String SUBSCRIBER_FILTER_DEF_REDIR_URL = "subscriber:filter-default-redirect-url";
    String SUBSCRIBER_QUOTA_VOLUME = "subscriber:quota-volume";
    String SUBSCRIBER_QUOTA_TIME = "subscriber:quota-time";
    String SUBSCRIBER_FILTER_REDIR_EXT = "subscriber:filter-redirect-ext";
    String SUBSCRIBER_FLOW_STATUS = "subscriber:flow-status";
    String SUBSCRIBER_PRIORITY = "subscriber:precedence";
    String SUBSCRIBER_APPS_ID = "subscriber:apps-id";

    /** Filter default actions */
    String ACTION_PERMIT = "permit";
    /**
     * Lowercase values; any comparison against them must use the same case unless it ignores case.
     */
    String ACTION_DENY = "deny";
    String ACTION_REDIRECT = "redirect";

    /** Attribute names */
    String OPERATOR_FAMILY        = "Operator-Family";
    String OPERATOR_NAME          = "Operator-Name";
    String OPERATOR_ORGANIZATION  = "Operator-Organization";
    String OPERATOR_DIVISION      = "Operator-Division";
    String OPERATOR_POSITION      = "Operator-Position";
    String OPERATOR_EMAIL         = "Operator-Email";
    String OPERATOR_COUNTRY       = "Operator-Country";
    String OPERATOR_STATE         = "Operator-State";
    String OPERATOR_LOCATION      = "Operator-Location";
    String OPERATOR_PHONE         = "Operator-Phone";
    String OPERATOR_SSID          = "Operator-SSID";
    String OPERATOR_DESCRIPTION   = "Operator-Description";
    String OPERATOR_LEGAL_ID      = "Operator-Legal-Id";
    /**
     * The constant name differs from its value: PROP_MAC_ADDRESS holds the attribute name
     * "Calling-Station-Id".
     */
    String PROP_MAC_ADDRESS       = "Calling-Station-Id";
    /**
     * The "Cyberix-" values form a separate prefix group from the "Operator-" ones.
     */
    String VALIDITY_PERIOD        = "Cyberix-Validity-Period";
    String USER_BLOCKED           = "Cyberix-User-Deactivated";
    String USER_START_DATE        = "Cyberix-User-Create-Date";
    String USER_END_DATE          = "Cyberix-User-Expires";
    /**
     * Holds the attribute name "Cleartext-Password"; the constant stores only the name, never a
     * password.
     */
    String RAD_ATTR_CLEARTEXT_PASSWORD = "Cleartext-Password";
    String HOTSPOT_INACTIVE = "Cyberix-Hotspot-Inactive";
    /**
     * Creator fields use the "Operator-Creator-" prefix, which keeps them distinct from the plain
     * OPERATOR_NAME and OPERATOR_FAMILY values.
     */
    String CLIENT_OPERATOR_NAME   = "Operator-Creator-Name";
    String CLIENT_OPERATOR_FAMILY = "Operator-Creator-Family";
    String CLIENT_OPERATOR_PHONE  = "Operator-Creator-Phone";
    /**
     * The constant name differs from its value "Advertising-Permitted".
     */
    String PERMITION_ON_ADVERTISING = "Advertising-Permitted";
    String REGISTRATION_NUMBER     = "Cyberix-Registration-Number";
    String ROOM_NUMBER             = "Cyberix-Room-Number";
    String HOTEL_ID                = "Cyberix-Hotel-Id";
}
