/*
 * Collects the constants that NBI code shares: regular expressions for checking names, addresses,
 * MAC addresses and numeric ranges, RADIUS and portal attribute names, action names, request
 * parameter keys, configuration keys with string defaults, and SSO and OAuth field names. Every
 * field is implicitly public static final because it is declared in an interface. Most fields are
 * literals that are inlined wherever they are used. SSO_OBLIGATORY_ATTR and the two Pattern fields
 * are instead computed once, when the interface is initialised.
 */
package org.cyberix.radius.nbi.service;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.cyberix.radius.nbi.tools.sso.SSOAttributes;

/**
 * Интерфейс с константами для NBI.
 */
public interface NbiCons {
	/* Директория для работы с сертификатами */

	String PATH_DIR_CERT = "/var/lib/cyberix-radius-nbi/certificates";
	/**
	 * These three hold configuration keys whose values are paths, unlike PATH_DIR_CERT above,
	 * which holds a literal directory.
	 */
	String CERT_FILES_PATH = "tls.cert.files.path";
	String TOMCAT_CERT_FILES_PATH = "tls.cert.tomcat.path";
	String CERT_SCRIPTS_DIR = "tls.cert.scripts.dir";

	/**
	 * Accepts 1 to 32 letters, digits, spaces, underscores, hyphens, dots and exclamation marks,
	 * so "Guest Wi-Fi!" matches while a Cyrillic name or a 33-character name does not;
	 * SSID_NAME_LENGTH repeats the 32 limit as a number.
	 */
	String SSID_REGEX = "^[ a-zA-Z0-9_\\-\\.!]{1,32}$";
	/**
	 * With a whole-string match this accepts 0 to 255 characters other than line terminators, so
	 * an empty description passes.
	 */
	String SSID_DESCR = ".{0,255}$";
	Integer SSID_NAME_LENGTH = 32;
	String IP_REGEX = "^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$";
	String IP_RANGE_REGEX = "^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)-(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$";
	String IP_MASK_REGEX = "^(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\."
			+ "(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\."
			+ "(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\."
			+ "(25[0-4]|2[0-4][0-9]|[01]?[0-9][0-9]?)/([1-9]|[1-2][0-9]|3[0-1])$";
	/**
	 * Letter-by-letter case classes make the check case-insensitive without a flag, so "TrUe"
	 * matches while "yes" and "1" do not.
	 */
	String TRUE_FALSE_REGEX = "^([tT][rR][uU][eE]|[fF][aA][lL][sS][eE])$";
	/**
	 * The negative lookahead rejects any string that contains "__" anywhere; the second group then
	 * requires 1 to 40 letters, digits, hyphens, underscores or dots, so "office_1" passes and
	 * "office__1" fails.
	 */
	String PROFILE_REGEX = "(?!^.*(__).*$)(^[A-Za-z0-9-_\\.]{1,40}$)";
	/**
	 * The separator is chosen independently for each of the five gaps, so mixed input such as
	 * "aa:bb-cc:dd:ee:ff" matches as well.
	 */
	String MAC_REGEX = "^([0-9a-fA-F]{2}[:-]){5}([0-9a-fA-F]{2})$";
	/**
	 * Accepts one to six hex pairs, so a bare "00" or "00:1A" matches as well as a full address.
	 */
	String MAC_PREFIX_REGEX = "^([0-9a-fA-F]{2}[:-]){0,5}([0-9a-fA-F]{2})$";
	String MAC_ONLY_COLON_REGEX = "^([0-9a-fA-F]{2}[:]){5}([0-9a-fA-F]{2})$";
	/**
	 * One label of 1 to 63 characters; the lookahead refuses a leading hyphen or underscore and
	 * any "__" or "--". It has no anchors, and LOCATION_REGEX repeats the same text.
	 */
	String DOMAIN_LABEL_REGEX = "((?!-|_|.*(__|--).*)[a-zA-Z0-9_\\-]{1,63})";
	/**
	 * Requires http or https, then up to 255 Latin or Cyrillic letters, digits and the characters
	 * -_&=.:/, then an optional query starting at "?" that may hold any characters.
	 */
	String URL_REGEX = "^https?://[-_&=0-9.a-zA-Zа-яА-Я:/]{0,255}(\\?.*)?";

	/**
	 * Without UNICODE_CHARACTER_CLASS, \w covers only ASCII letters, digits and underscore; this
	 * adds space, @, dot and hyphen, for 1 to 64 characters.
	 */
	String RADIUS_NAME_REGEX = "^[\\w @\\.-]{1,64}$";
	String TARIFF_CODE_REGEX = "^[\\w \\.-]{1,64}$";
	/**
	 * There are no anchors, so matches() checks the whole string while find() would accept a valid
	 * run of characters inside a longer input.
	 */
	String AUTH_NAME_REGEX = "[\\w \\.@\\-]{1,64}";
	String VIRTUAL_PORTAL_REGEX = "^[ \\w-]{1,32}$";
	/**
	 * A 0 or 1 flag, a space, then start and end times with hours 0-23 and minutes 0, 00 or 30, as
	 * in "1 08:00-17:30"; a minute value of "15" fails.
	 */
	String SCHEDULE_WORK_TIME_REGEX = "^[0|1]\\s(\\d|[0-1]\\d|2[0-3]):(30|0{1,2})-(\\d|[0-1]\\d|2[0-3]):(30|0{1,2})$";
	/**
	 * The leading lookahead caps the whole string at 200 characters, and each dot-separated label
	 * follows the DOMAIN_LABEL_REGEX rules, so "floor-2.building_a" matches and "-lobby" fails.
	 */
	String LOCATION_REGEX =
			"(?=^.{1,200}$)(^((?!-|_|.*(__|--).*)[a-zA-Z0-9_\\-]{1,63}\\.)*((?!-|_|.*(__|--).*)[a-zA-Z0-9_\\-]{1,63})$)";
	/**
	 * Must start with a letter, followed by up to 30 letters, digits, underscores or hyphens, for
	 * 1 to 31 characters in total.
	 */
	String VRF_REGEX = "^[A-Za-z][A-Za-z0-9_-]{0,30}$";

	/**
	 * The * quantifier allows zero digits, so an empty input matches, and leading zeros such as
	 * "0042" pass too.
	 */
	String ALL_NUMS = "^[0-9]*$";

	String SSID_ATTR_VRF_PATTERN = "^[A-Za-z][A-Za-z0-9_-]{0,30}|1$";

	String NAS_DESCR = ".{0,200}$";
	String NAS_SHORTNAME = "^[a-zA-Z0-9_-]{1,32}$";
	/**
	 * Only ASCII letters and digits, from 0 to 60 characters, so an empty value passes.
	 */
	String SECRET = "^[a-zA-Z0-9]{0,60}$";
	/**
	 * Allows 1 to 60 letters, digits and the listed punctuation; spaces, quotes and semicolons
	 * fail.
	 */
	String RADIUS_KEY = "^[a-zA-Z0-9#+._&*)(?@!$%,^~`\\-\\/]{1,60}$";

	String CP_RADIUS_ACCT_RETRY_COUNT_REGEX = "^[0-9]$";
	/**
	 * Lists each digit-length band separately to cover the integers 1 to 86400 with no leading
	 * zero; "86399" passes through the 86[0-3] branch, while "86401" and "0" fail.
	 */
	String CP_RADIUS_ACCT_RETRY_TIMEOUT_REGEX =
			"^([1-9]|[1-9][0-9]|[1-9][0-9][0-9]|[1-9][0-9][0-9][0-9]|1000[0-9]|100[1-9][0-9]|10[1-9][0-9][0-9]|1[1-9][0-9][0-9][0-9]|[2-7][0-9][0-9][0-9][0-9]|86400|86[0-3][0-9][0-9]|8[0-5][0-9][0-9][0-9])$";

	/**
	 * Covers 1 to 60 with no leading zero.
	 */
	String SUPP_TIMEOUT_REGEX = "^([1-9]|[1-5][0-9]|60)$";

	/**
	 * Covers 1 to 10.
	 */
	String MAX_R_EEQ_REGEX = "^([1-9]|10)$";

	/**
	 * Exactly 16 ASCII letters or digits.
	 */
	String AP_FBT_RRB_KEY_REGEX = "^[a-zA-Z0-9]{16}$";

	/**
	 * This pattern is the same as PROFILE_REGEX: no "__", and 1 to 40 characters.
	 */
	String HOTSPOT20_REGEX = "(?!^.*(__).*$)(^[A-Za-z0-9-_\\.]{1,40}$)";

	/**
	 * Rejects any of = @ + # $ % ^ & * | and the apostrophe anywhere within 0 to 255 characters;
	 * commas, colons and spaces pass.
	 */
	String MAC_LIST_REGEX = "^[^=@+#$%^&*|']{0,255}$";

	/**
	 * Exactly 12 digits.
	 */
	String PERSONAL_ACC_REGEX = "^([0-9]{12})$";

	/**
	 * The lowercase first letter plus at least one more allowed character gives a minimum of 2,
	 * and the lookahead caps the total at 50, so "j.doe" matches while "a" and "J.doe" fail.
	 */
	String SSO_NAME_REGEX = "^(?=.{1,50}$)[a-z]{1}[a-z0-9_.-]+()$";
	String SSO_EMAIL_REGEX =
			"^((([0-9A-Za-z]{1}[-0-9A-z\\.]{1,}[0-9A-Za-z]{1})|([0-9А-Яа-я]{1}[-0-9А-я\\.]{1,}[0-9А-Яа-я]{1}))@([-A-Za-z]{1,}\\.){1,2}[-A-Za-z]{2,})$";
	/**
	 * Eleven digits beginning with 79, as in "79161234567"; a leading "+" or "8" fails.
	 */
	String SSO_PHONE_REGEX = "^79([0-9]{9})$";

	String ENTITY_PROFILE_REGEX = "^[a-zA-Z0-9]{1,64}$";

	Integer AP_NAME_LENGTH = 64;

	/**
	 * A first \w character followed by 1 to 64 characters that are not Cyrillic letters, quotes,
	 * backticks, percent signs or whitespace, so the total length is 2 to 65.
	 */
	String DEVICE_NAME_REGEX = "^[\\w][^а-яА-Я\\\"'`%\\s]{1,64}$";

	/**
	 * A match here marks a name as invalid: the pattern finds a Cyrillic letter, apostrophe,
	 * backtick, whitespace, en or em space, backslash, percent sign or double quote anywhere in
	 * the name.
	 */
	String NOT_VALID_DEVICE_NAME_REGEX = ".*[а-яА-Я'`\\s\u2002\\\\\u2003%\"].*";

	/**
	 * As above, a match means invalid; the forbidden characters are backslash, percent sign,
	 * apostrophe, backtick and double quote.
	 */
	String NOT_VALID_NODE_NAME_REGEX = ".*[\\\\%'`\"].*";
	/**
	 * Exactly 40 lowercase hex characters, so an uppercase digest fails.
	 */
	String SHA_HEX_REGEX = "^[a-f0-9]{40}$";
	/**
	 * Covers the integers 0 to 200 with no leading zero.
	 */
	String MAX_STATIONS_REGEX = "^([0-9]|[1-9][0-9]|1[0-9][0-9]|200)$";
	int MAX_LENGTH = 235;
	int INIT_LINK_PARAM_VALUE_MAX = 255;

	Integer SERVICE_ID_LENGTH = 32;

/* ############################################ NGP begin ############################################ */

	String NO_FW_FILE = "- Не обновлять ПО -";
	String PAR_FW_NAME = "FirmwareName";
	String PAR_cpVPName = "apCaptivePortalVirtualPortalName";
	String PAR_CP_ON = "apCaptivePortalAdminMode";
	String UNSET = "$unset";

/* ############################################ NGP end ############################################ */

/* ################################# Общие параметры, используемые в условиях NGP и NGW ################################# */

	String RAD_ATTR_USER_CREATE_DATE = "Cyberix-User-Create-Date";
	String RAD_ATTR_USER_EXPIRES = "Cyberix-User-Expires";
	String RAD_ATTR_VALIDITY_PERIOD = "Cyberix-Validity-Period";
	String RAD_ATTR_USER_DEACTIVATED = "Cyberix-User-Deactivated";
	String RAD_ATTR_SIMULTANEOUS_USE = "Simultaneous-Use";
	String RAD_ATTR_TUNNEL_TYPE = "Tunnel-Type";
	String RAD_ATTR_USER_DEACTIVATION_EXPIRES = "Cyberix-User-Deactivation-Expires";
	String RAD_ATTR_CALLING_STATION_ID = "Calling-Station-Id";
	String RAD_ATTR_CALLED_STATION_ID = "Called-Station-Id";
	String RAD_ATTR_CLEARTEXT_PASSWORD = "Cleartext-Password";
	String RAD_ATTR_NT_PASSWORD = "NT-Password";
	String RAD_ATTR_ENCRYPTION_TYPE = "Encryption-Type";
	String RAD_ATTR_CYBERIX_USER_STATE = "Cyberix-User-State";
	String RAD_ATTR_CYBERIX_STATE_BEGIN_DATE = "Cyberix-State-Begin-Date";
	String RAD_ATTR_CYBERIX_TRAFFIC_LIMIT = "Cyberix-Traffic-Limit";
	String RAD_ATTR_CYBERIX_WORK_TIME_LIMIT = "Cyberix-Work-Time-Limit";
	String PRT_ATTR_PORTAL_ONLY = "Cyberix-Tariff-Portal-Only";
	/**
	 * Filled in with String.format and an integer index, so index 2 gives "Cyberix-State-On-2". The
	 * same holds for the other "-%d" names below.
	 */
	String PRT_ATTR_CYBERIX_STATE_ON = "Cyberix-State-On-%d";
	String PRT_ATTR_CYBERIX_STATE_WORK_TIME_LIMIT = "Cyberix-State-Work-Time-Limit-%d";
	String PRT_ATTR_CYBERIX_STATE_TRAFFIC_LIMIT = "Cyberix-State-Traffic-Limit-%d";
	String PRT_ATTR_CYBERIX_STATE_EXTERNAL_URL = "Cyberix-State-External-Url-%d";
	String PRT_ATTR_CYBERIX_STATE_SESSION_TIMEOUT = "Cyberix-State-Session-Timeout-%d";
	String PRT_ATTR_CYBERIX_STATE_START_SESSION_BEFORE_REDIRECT = "Cyberix-State-Start-Session-Before-Redirect-%d";
	String PRT_ATTR_CYBERIX_STATE_RESET_PERIOD = "Cyberix-State-Reset-Period-%d";
	String TARIFF_ATTR_PRICE = "Cyberix-Tariff-Price";
	String RAD_ATTR_CISCO_ATTRIBUTES = "Cisco-Attributes";
	String RAD_ATTR_AIRESPACE_WLAN_ID = "Airespace-Wlan-Id";

/* ################################# Константы из NGP в NGW ################################# */

	String DEFAULT_TIMEZONE_ID = "Europe/Moscow";

	String RAD_ATTR_CYBERIX_DOMAIN = "Cyberix-Domain";
	String RAD_ATTR_CYBERIX_PORTAL_CONSTRUCTOR_SUPERUSER = "Cyberix-Portal-Constructor-Superuser";
	String RAD_ATTR_CYBERIX_PORTAL_CONSTRUCTOR_RO = "Cyberix-Portal-Constructor-Read-Only";
	String RAD_ATTR_CYBERIX_PORTAL_CONSTRUCTOR_RW = "Cyberix-Portal-Constructor-Read-Write";
	String PRT_ATTR_SITE_DOMAIN = "site.domain";
	String PRT_ATTR_SITE_NEW_NAME = "site.new.name";
	String TARIFF_ATTR_BRAS = "Cyberix-Tariff-Bras";

	String RAD_ATTR_CYBERIX_CATEGORY = "Cyberix-User-Category";
	String RAD_ATTR_CYBERIX_SSID_SECURITY = "Cyberix-Ssid-Security";
	String RAD_ATTR_CYBERIX_SSID_TYPE = "Cyberix-Ssid-Type";
	String RAD_ATTR_CYBERIX_AP_DOMAIN = "Cyberix-AP-Domain";

	String RAD_ATTR_DEV_TYPE = "Cyberix-User-Dev-Type";
	String RAD_ATTR_DEV_OS = "Cyberix-User-Dev-Os";
	String RAD_ATTR_DEV_BROWSER = "Cyberix-User-Dev-Browser";
	String RAD_ATTR_DEV_VENDOR = "Cyberix-User-Dev-Vendor";
	String RAD_ATTR_PORTAL_LANG = "Cyberix-User-Portal-Lang";
	String RAD_ATTR_AUTH_TYPE = "Cyberix-User-Auth-Type";
	String RAD_ATTR_TLS_CERT_SERIAL = "TLS-Client-Cert-Serial";
	String RAD_ATTR_NAS_IP = "NAS-IP-Address";

	String PROP_CLIENT_IP = "REMOTE_ADDR";

	String PAR_NBI_HOST = "ems.nbi.host";
	String PAR_NBI_PORT = "ems.nbi.port";
	String PAR_NBI_PATH = "ems.nbi.path";
	String PAR_NBI_PROTOCOL = "ems.nbi.protocol";

/* ################################# Имена action'ов NGW ################################# */

	String DEACTIVATE_RADIUS_ACTION = "deactivateRadiusClient";

	String ASSOCIATE_SSID_NAS = "associateSsidNas";
	String DISASSOCIATE_SSID_NAS = "disassociateSsidNas";

	String GET_ASYNC_PROCESS_STATUS = "getAsyncProcessStatus";

	String GET_POLICY_LIST = "getWirelessPolicyList";
	String GET_PROFILE_LIST = "getWirelessProfileList";

	String ASSOCIATE_PROFILE_NAS = "associateProfileNas";
	String ASSOCIATE_RULE_NAS = "associateRuleNas";

	String GET_AP_INIT_STATUS = "getApInitStatus";

	String RELOAD_TREE = "reloadTree";
	String REREAD_INIT_RULES = "rereadInitRules";
	String removeTreeObjects = "removeTreeObjects";
	String removeRoleWithUsers = "removeRoleWithUsers";
	String removeWPTmplByDomain = "removeWPTmplByDomain";
	String getInitializationApList = "getInitializationApList";
	String RETRIEVE_MES_AND_ESR_STATISTIC = "getMesAndEsrStatistic";
	String removeNetconfTemplatesByDomain = "removeNetconfTemplatesByDomain";
	String getNetconfTemplatesByDomain = "getNetconfTemplatesByDomain";
	String GEOCODE = "geocode";
	String getAddressesListByKladr = "getAddressesListByKladr";
	String getWifiNetworkInfo = "getWifiNetworkInfo";
	String GET_ALL_WIFI_NETWORK_INFO = "getAllWifiNetworkInfo";
	String changeEsrDomain = "changeEsrDomain";
	String NOTIFY_TREE_CHANGED = "notifyTreeChanged";
	String CREATE_TREE_OBJECT = "createTreeObject";
	String EDIT_TREE_OBJECT = "editTreeObject";
	String RESTART_RADIUS = "restartRadius";

/* ################################# Параметры запросов в NGW ################################# */

	String ORGANIZATION = "organization";
	String ORGANIZATION_UNIT = "organizationUnit";
	String EMAIL = "email";
	String COUNTRY = "country";
	String STATE = "state";
	String LOCATION = "location";
	/**
	 * Holds the same "domain" string as DOMAIN further down, so either constant produces the same
	 * request key.
	 */
	String DOMAIN_PARAM = "domain";
	String NAS_KEY_PARAM = "nasKey";
	String DOMAINS_PARAM = "domains";
	String SUPERUSER_PARAM = "superuser";
	String ID_PARAM = "id";
	String IP_PARAM = "ip";
	String SEARCH_PARAM = "search";
	String PROFILE_PARAM = "profile";
	String RULENAME_PARAM = "rulename";
	String RULEDOMAIN_PARAM = "ruledomain";
	String MAC_PARAM = "mac";
	String NAME = "name";
	String SSID_NAME_PARAM = "ssidName";
	String OLD_SSID_NAME_PARAM = "oldSsidName";
	String ROLE_NAME_PARAM = "roleName";
	String NEW_NAME_PARAM = "newName";
	String SSID_PARAM = "ssid";
	String USERS_LIMIT = "users_limit";
	String DOMAIN_TYPE = "domain_type";
	String REGION_ID = "region_id";
	String TIME_ZONE = "time_zone";
	String FOREIGN_KEY = "foreign_key";
	String COMPANY = "company";
	String PERSONAL_ACC = "personal_account";
	String NODE_DOMAIN = "nodeDomain";
	String ESR_DOMAIN = "esrDomain";
	String CAUSE = "cause";
	String HOTEL_ID = "hotel_id";
	String PID = "pid";
	String TYPE = "type";
	String SUBTYPE = "subtype";
	String PASSWORD_TYPE = "password_type";
	String PARAMS = "params";
	String DOMAIN = "domain";
	/**
	 * The key sent is "time", not "date".
	 */
	String DATE = "time";
	String FILTER_AP_DOMAIN = "ap_domain";
	String FILTER_AP_NAME = "ap_name";
	String FILTER_SSID_NAME = "ssid_name";
	String FROM = "from";
	String TO = "to";
	String STEP = "step";
	String FILTER_EAP_TYPE = "eap_type";
	String FILTER_PORTAL_STATUS = "portal_status";
	String FILTER_AUTH_TYPE = "auth_type";
	String SEARCH_BY_MAC = "mac";
	String SEARCH_BY_SERVICE_ID = "service_id";

/* ################################# Параметры конфигурационного файла NGW ################################# */
	String PAR_TOMCAT_HOST = "tomcat.host";
	String PAR_TOMCAT_PORT = "tomcat.port";
	String PAR_PCRF_ENABLED = "pcrf.enabled";
	String PAR_PCRF_URL = "pcrf.url";
	/**
	 * Each *_DEF value pairs with the key just above it and is a String, so the timeout defaults
	 * still have to be parsed into numbers.
	 */
	String PAR_PCRF_URL_DEF = "http://localhost:7070";
	String PAR_PCRF_USER = "pcrf.username";
	String PAR_PCRF_USER_DEF = "admin";
	String PAR_PCRF_PASS = "pcrf.password";
	String PAR_PCRF_PASS_DEF = "password";
	String PAR_PCRF_READ_TIMEOUT = "pcrf.readtimeout";
	String PAR_PCRF_READ_TIMEOUT_DEF = "10";
	String PAR_PCRF_WRITE_TIMEOUT = "pcrf.writetimeout";
	String PAR_PCRF_WRITE_TIMEOUT_DEF = "11";
	String LOCALHOST = "127.0.0.1";
/* ################################# Конец ################################# */

	boolean DEFAULT_STRICT = false;

	String VRF_DEFAULT_VALUE = "1";

	String CATEGORY_SERVICE = "service";

/* ####################### Different application symbols, that have to be checked or replaced ####################### */

	String SPACE = " ";
	String DOT = ".";
	String COMMA = ",";
	String COLON = ":";
	String QUESTION_MARK = "?";
	String EMPTY_STR = "";
	String ROUND_BRACKET = "(";
	String END_ROUND_BRACKET = ")";
	String COMMA_WITH_SPACE = ", ";
	String NULL_STR = "null";
	String UNKNOWN = "unknown";
	/**
	 * The two %s slots are joined by "@", so formatting with "guest" and "lobby" gives
	 * "guest@lobby".
	 */
	String NAME_DOMAIN_FRM = "%s@%s";

/* ######################### Symbols used in the ngp conditions ######################### */

	String AUTH_ATTR_CYBERIX_USER_TIMEZONE = "Cyberix-User-Timezone";

/* ######################### Параметры конфигурационного файла NGW ######################### */
	String PAR_SORM2_ENABLED = "sorm2.enabled";
	String PAR_SORM2_URL = "sorm2.url";
	String PAR_SORM2_URL_DEF = "http://localhost:7071";
	String PAR_SORM2_USER = "sorm2.username";
	String PAR_SORM2_USER_DEF = "admin";
	String PAR_SORM2_PASS = "sorm2.password";
	String PAR_SORM2_PASS_DEF = "password";
	String AUTH_ATTR_CYBERIX_BUILT_IN = "Cyberix-Built-In";
	String PAR_SORM3_ENABLED = "sorm3.enabled";

	String OTT_PROFILE_REGEX = "^[\\w-]{1,64}$";

/* ########### SSO параметры ############### */

	String SSO_ENABLED = "sso.enabled";
	String SSO_REDIRECT_URL = "sso.redirectUrl";
	String SSO_CLIENT_SECRET = "sso.clientSecret";
	String SSO_CLIENT_ID = "sso.clientId";
	String SSO_AUTH_SERVER_PROTOCOL = "sso.auth.server.protocol";
	String SSO_AUTH_SERVER_ADDRESS = "sso.auth.server.address";
	String SSO_AUTH_SERVER_PORT = "sso.auth.server.port";
	String SSO_AUTH_SERVER_PATH = "sso.auth.server.path";
	String SSO_AUTH_LOGOUT_PATH = "sso.auth.logout.path";
	String SSO_REST_SERVER_PROTOCOL = "sso.rest.server.protocol";
	String SSO_REST_SERVER_ADDRESS = "sso.rest.server.address";
	String SSO_REST_SERVER_PORT = "sso.rest.server.port";
	String SSO_REST_SERVER_TIMEOUT = "sso.rest.server.timeout.sec";
	String SSO_REST_PROTOCOL_VERSION = "sso.rest.protocol.version";
	String SSO_REST_PROTOCOL_PROVIDER = "sso.rest.protocol.provider";
	String SSO_REST_USERNAME = "sso.rest.username";
	String SSO_REST_PASSWORD = "sso.rest.password";
	String SSO_REST_GETTOKEN_PATH = "sso.rest.getToken.path";
	String SSO_REST_USERINFO_PATH = "sso.rest.getUserInfo.path";
	String SSO_REST_ADDUSER_PATH = "sso.rest.addUser.path";
	String SSO_REST_UPDATEUSER_PATH = "sso.rest.updateUser.path";
	String SSO_REST_DELUSER_PATH = "sso.rest.delUser.path";
	String SSO_REST_ADDUSERPARAM_PATH = "sso.rest.addUserParam.path";
	String SSO_REST_DELUSERPARAM_PATH = "sso.rest.delUserParam.path";
	String SSO_REST_USER_BY_NAME_PATH = "sso.rest.getUserByName.path";
	String SSO_REST_USER_BY_EMAIL_PATH = "sso.rest.getUserByEmail.path";
	String SSO_REST_RESET_PASSWORD_PATH = "sso.rest.resetPassword.path";
	String SSO_REST_GET_USER_BY_PARAM_PATH = "sso.rest.getUserByParam.path";

	String REDIRECT_URI = "redirect_uri"; //URL if redirection
	String CLIENT_ID = "client_id"; // code that identifies client
	String RESPONSE_TYPE = "response_type"; // some constant for keycloak
	String SCOPE = "scope"; // some set to identify some special data
	String OPENID = "openid"; // data type that is supported by OpenID provider

	String ERROR_MESSAGE = "errorMessage";
	String ERROR_DESCRIPTION = "error_description";
	String ERROR = "error";
	String DETAIL_MESSAGE = "detailMessage";
	String ACCESS_TOKEN = "access_token";
	String EXPIRES_IN = "expires_in";
	String REFRESH_TOKEN = "refresh_token";
	String REFRESH_EXPIRES_IN = "refresh_expires_in";
	String NO_CACHE = "no-cache";
	String USER_ID = "user_id";
	String UNAUTHORIZED = "Unauthorized";
	Integer DEFAULT_AUTH_TOKEN_RETRY_COUNT = 2;

	String SSO_TOKEN = "sso_token";
	String SSO_USERNAME = "sso_username";
	String SSO_LOGOUT_PATH = "/sso/logout";
	String SSO_USER_NOTFOUND_PARAM = "user-not-found";
	String SSO_USER_NOTFOUND_REASON_PARAM = "reason";
	String CONFIG_PATH_SPLITTER = "/";
	String SSO_PROVIDER_KEYCLOAK = "(SSO provider keycloak)";

	/**
	 * Because this is not a compile-time constant, it is computed when the interface is
	 * initialised, by streaming every SSOAttributes constant and counting those whose
	 * isObligatory() returns true; reading any of the inlined String constants does not trigger
	 * that initialisation.
	 */
	Long SSO_OBLIGATORY_ATTR = Arrays.stream(SSOAttributes.values())
			.filter(SSOAttributes::isObligatory)
			.count();

	String USER_USERNAME = "username";

/* ################################# Configuration file NGW ################################# */

	String PAR_NGW_URL = "ngw.url";
	String PAR_NGW_URL_DEF = "http://127.0.0.1:8040";

	String BRUCE_HOST = "bruce.host";
	String BRUCE_HOST_DEFAULT = "127.0.0.1";
	String BRUCE_PORT = "bruce.port";
	String BRUCE_PORT_DEFAULT = "8008";

	/**
	 * The separator may be a colon, hyphen or dot, and there are no anchors, so find() can locate
	 * an address inside longer text.
	 */
	String REGEX_MAC = "([0-9a-fA-F]{2}[:\\-\\.]){5}([0-9a-fA-F]{2})";
	/**
	 * It accepts the same addresses as IP_REGEX, but each octet is a capturing group, so after a
	 * match group(1) to group(4) return the four parts.
	 */
	String REGEX_IPV4 = "^(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\."
			+ "(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\."
			+ "(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\."
			+ "(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$";

	/**
	 * List.of gives an unmodifiable list, so add or remove throw UnsupportedOperationException,
	 * and contains(null) throws NullPointerException.
	 */
	List<String> EXTERNAL_URL_ALLOWED_PLACEHOLDERS = List
			.of("SWITCH_URL", "AP_MAC", "CLIENT_MAC", "SSID", "ORIGINAL_URL", "NAS_ID");
	/**
	 * Accepts one or more parts joined by "&", each ending in exactly one non-empty <...>
	 * placeholder; "mac=<AP_MAC>&ssid=<SSID>" matches, "a=1&b=<SSID>" matches because plain text
	 * may hold "&", and "mac=<AP_MAC>x" fails because text after the last placeholder is not
	 * allowed.
	 */
	Pattern SSID_EXTERNAL_URL_QUERY_PARAMS_PATTERN = Pattern.compile("^[^<>]*<[^<>]+>(?:&[^<>]*<[^<>]+>)*$");
	/**
	 * Group 1 captures the text inside each pair of angle brackets, so looping find() over
	 * "a=<SSID>&b=<AP_MAC>" yields SSID and then AP_MAC, ready to compare with
	 * EXTERNAL_URL_ALLOWED_PLACEHOLDERS; an empty "<>" yields an empty group.
	 */
	Pattern SSID_EXTERNAL_URL_GET_PLACESHOLDERS = Pattern.compile("<([^<>]*)>");
}
