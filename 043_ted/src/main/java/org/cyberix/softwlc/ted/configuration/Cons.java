/*
 * Shared constants: numeric result codes returned to callers, the attribute names and operators
 * used to build Mercury attribute lists, and fixed attribute values.
 */
package org.cyberix.softwlc.ted.configuration;

public final class Cons {
    /**
     * Result codes carried in responses; tryToRenameUser and tryToCreateUser report their failures
     * as GENERIC_UGW_ERROR_CODE (9).
     */
    public static final int SUCCESS_CODE = 0;
    public static final int HOTEL_ID_NOT_FOUND_CODE = 1;
    public static final int USER_NAME_INCORRECT_CODE = 2;
    public static final int GENERIC_UGW_ERROR_CODE = 9;
    /**
     * Codes 11 and 12 are compared against the Mercury rename result to choose between creating
     * the new user and deleting the user that already holds the new name.
     */
    public static final int MERCURY_USER_NOT_EXISTS_CODE = 11;
    public static final int MERCURY_USER_ALREADY_EXISTS_CODE = 12;
    public static final String ATTR_CYBERIX_HOTEL_ID = "Cyberix-Hotel-Id";
    public static final String ATTR_CYBERIX_ROOM_NUMBER = "Cyberix-Room-Number";
    public static final String ATTR_CYBERIX_REGISTRATION_NUMBER = "Cyberix-Registration-Number";
    public static final String ATTR_USER_NAME = "User-Name";
    public static final String ATTR_CLEARTEXT_PASSWORD = "Cleartext-Password";
    public static final String ATTR_CYBERIX_USER_AUTH_TYPE = "Cyberix-User-Auth-Type";
    public static final String ATTR_CYBERIX_USER_CATEGORY = "Cyberix-User-Category";
    public static final String ATTR_CYBERIX_USER_DEACTIVATED = "Cyberix-User-Deactivated";
    public static final String ATTR_OPERATOR_FAMILY = "Operator-Family";
    public static final String ATTR_OPERATOR_NAME = "Operator-Name";
    public static final String ATTR_OPERATOR_CREATOR_FAMILY = "Operator-Creator-Family";
    public static final String ATTR_OPERATOR_CREATOR_NAME = "Operator-Creator-Name";
    /**
     * Value sent as Cyberix-User-Auth-Type when a guest user is created at check-in.
     */
    public static final String USER_AUTH_TYPE_PMS = "8";
    public static final String USER_CATEGORY_PMS = "pms";
    public static final String SUCCESS_MESSAGE = "Success";
    /**
     * Operators set on each Attribute: OP_SET and OP_REPLACE appear in the check-in and rename
     * lists, and OP_EQ only for the deactivation flag in the check-out list.
     */
    public static final String OP_SET = "=";
    public static final String OP_REPLACE = ":=";
    public static final String OP_EQ = "==";
    public static final String HOTEL_ID = "hotelId";
    public static final String ROOM_NUMBER = "roomNumber";
    public static final String PMS_REG_NUM = "pmsRegistrationNumber";
    public static final String GUEST_NAME = "guestName";
    public static final String GUEST_FIRST_NAME = "guestFirstName";
    public static final String DOMAIN = "domain";
    public static final String TARIFF_CODE = "tariffCode";
    public static final String TARIFF_PRICE = "tariffPrice";
    /**
     * Value paired with Cyberix-User-Deactivated in the check-out attribute list.
     */
    public static final String TRUE = "true";

    /**
     * The private constructor means the class only holds constants and is never instantiated.
     */
    private Cons() {
    }
}
