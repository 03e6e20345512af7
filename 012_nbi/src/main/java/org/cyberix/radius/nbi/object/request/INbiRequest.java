package org.cyberix.radius.nbi.object.request;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.tools.sso.Result;

public interface INbiRequest {
    /**
     * Per the constant comments, a wire name is not always the lower-case constant name:
     * PASSWORD_DIGIT is 'password_digit_count', PORTAL_PROPS is 'portal_properties', NOERROR is
     * 'noError', and WSDL_ACTION shares 'action' with ACTION. Inserting a constant shifts the
     * ordinal of every constant after it.
     */
    enum NbiRequestKey {
        /**
         * name='action'   type=string
         */
        ACTION,

        /**
         * names='attr'   type=string
         */
        ATTR,
        /**
         * names='attr_filter'   type=string
         */
        ATTR_FILTER,
        /**
         * names='attr_list'   type=list
         */
        ATTR_LIST,
        /**
         * names='auth_attr_group'   type=string
         */
        AUTH_ATTR_GROUP,
        /**
         * names='auth_role'   type=string
         */
        AUTH_ROLE,
        /**
         * names='auth_user'   type=string
         */
        AUTH_USER,
        /**
         * names='client_ip'   type=string
         */
        CLIENT_IP,
        /**
         * names='client_name'   type=string
         */
        CLIENT_NAME,
        /**
         * names='client_role'   type=string
         */
        CLIENT_ROLE,
        /**
         * names='code'   type=string
         */
        CODE,
        /**
         * names='new_code'   type=string
         */
        NEW_CODE,
        /**
         * names='count'   type=int
         */
        COUNT,

        /**
         * names='descr'   type=string
         */
        DESCR,
        /**
         * names='new_descr'   type=string
         */
        NEW_DESCR,
        /**
         * names='domain'   type=string
         */
        DOMAIN,
        /**
         * names='domains'   type=list
         */
        DOMAINS,
        /**
         * names='filter_params'   type=list
         */
        FILTER_PARAMS,
        /**
         * names='flag'   type=string
         */
        FLAG,
        /**
         * names='group'   type=string
         */
        GROUP,
        /**
         * names='id'   type=string
         */
        ID,
        /**
         * names='interval'   type=[string,int]
         */
        INTERVAL,
        /**
         * names='step'   type=[string,int]
         */
        STEP,
        /**
         * names='ip'   type=string
         */
        IP,
        /**
         * names='keys'   type=list
         */
        KEYS,
        /**
         * names='locale'   type=string
         */
        LOCALE,
        /**
         * names='mac'   type=string
         */
        MAC,
        /**
         * names='name'   type=string
         */
        NAME,
        /**
         * names='nas_domain'   type=string
         */
        NAS_DOMAIN,
        /**
         * names='nas_ip'   type=[string,list]
         */
        NAS_IP,
        /**
         * names='nas_filter'   type=list
         */
        NAS_FILTER,
        /**
         * names='new_domain'   type=string
         */
        NEW_DOMAIN,
        /**
         * names='new_name'   type=string
         */
        NEW_NAME,
        /**
         * names='node_domain'   type=string
         */
        NODE_DOMAIN,
        /**
         * names='notify'   type=int
         */
        NOTIFY,
        /**
         * names='oper'   type=string
         */
        OPER,
        /**
         * names='order_by'   type=string
         */
        ORDER_BY,
        /**
         * names='order_type'   type=string{asc,desc}
         */
        ORDER_TYPE,
        /**
         * names='page'   type=int
         */
        PAGE,
        /**
         * names='password_digit_count'   type=int
         */
        PASSWORD_DIGIT,
        /**
         * names='password_length'   type=int
         */
        PASSWORD_LENGTH,
        /**
         * names='pcrf_services'   type=list
         */
        PCRF_SERVICES,
        /**
         * names='portal'   type=string
         */
        PORTAL,
        /**
         * names='portal_properties'   type=list
         */
        PORTAL_PROPS,
        /**
         * names='priority'   type=int
         */
        PRIORITY,
        /**
         * names='resource'   type=string
         */
        RESOURCE,
        /**
         * names='search'   type=string
         */
        SEARCH,
        /**
         * names='secret'   type=string
         */
        SECRET,
        /**
         * names='ssid'   type=string
         */
        SSID,
        /**
         * names='statistic_func'   type=string
         */
        STATISTIC_FUNC,
        /**
         * names='statistic_params'   type=string
         */
        STATISTIC_PARAMS,
        /**
         * names='tariff'   type=[string,list]
         */
        TARIFF,
        /**
         * names='time'   type=[string,int]
         */
        TIME,
        /**
         * names='time_end'   type=int
         */
        TIME_END,
        /**
         * names='time_start'   type=int
         */
        TIME_START,
        /**
         * names='tls_cert_data'   type=string cert
         */
        TLS_CRT_DATA,
        /**
         * names='cert_subj_info'   type=string
         */
        CRT_SUBJ_INFO,
        /**
         * names='type'   type=string
         */
        TYPE,
        /**
         * names='subtype'   type=string
         */
        SUBTYPE,
        /**
         * names='user'   type=string
         */
        USER,
        /**
         * names='user_name'   type=string
         */
        USER_NAME,
        /**
         * names='user_name_count'   type=int
         */
        USER_NAME_COUNT,
        /**
         * names='user_name_length'   type=int
         */
        USER_NAME_LENGTH,
        /**
         * names='value'   type=string
         */
        VALUE,
        /**
         * names='device_type'   type=string
         */
        DEVICE_TYPE,
        /**
         * names='count_users'   type=int
         */
        COUNT_USERS,
        /**
         * names='average_shaper'   type=int || Hz
         */
        AVERAGE_SHAPER,
        /**
         * names='peak_shaper'   type=int || Hz
         */
        PEAK_SHAPER,
        /**
         * names='shaper_profile'   type=string
         */
        SHAPER_PROFILE,
        /**
         * names='subnet_profile'   type=string
         */
        SUBNET_PROFILE,
        /**
         * names='vrf'   type=[string, list]
         */
        VRF,
        /**
         * names='location'   type=[string|object]  json
         */
        LOCATION,
        /**
         * names='recursive'   type=boolean
         */
        RECURSIVE,
        /**
         * names='parent'   type=string
         */
        PARENT,
        /**
         * names='last_activity'   type=[string|int] int= Unix_TS
         */
        LAST_ACTIVITY,
        /**
         * names='expires'   type=[string|int] int= Unix_TS
         */
        EXPIRES,
        /**
         * names='category'   type=[string|int]
         */
        CATEGORY,
        /**
         * names='hash'   type=string
         */
        HASH,
        /**
         * names='show_tariffs'   type=boolean
         */
        SHOW_TARIFFS,
        /**
         * names='string_list'   type=int
         */
        STRING_LIST,
        /**
         * names='flex_filter'   type=list
         */
        FLEX_FILTER,
        /**
         * names='start_index'   type=int
         */
        START_INDEX,
        /**
         * names='user_category'   type=[string|int]
         */
        USER_CATEGORY,
        /**
         * names='request_ssids'   type=boolean
         */
        REQUEST_SSIDS,
        /**
         * names='users'   type=array|string
         */
        USERS,
        /**
         * names='list_type'   type=string
         */
        LIST_TYPE,
        /**
         * names='password'   type=string
         */
        PASSWORD,
        /**
         * names='vlan'   type=string
         */
        VLAN,
        /**
         * names='track_type'   type=string
         */
        TRACK_TYPE,
        /**
         * names='query_total'   type=boolean
         */
        QUERY_TOTAL,
        /**
         * names='pause_between_sessions'   type=int
         */
        PAUSE_BETWEEN_SESSIONS,
        /**
         * names='ssid_type'   type=string
         */
        SSID_TYPE,
        /**
         * names='auto_created' type=boolean
         */
        AUTO_CREATED,
        /**
         * names='open_timeout' type=int
         */
        OPEN_TIMEOUT,
        /**
         * names='apps_list'   type=list
         */
        APPS_LIST,
        /**
         * names='location filter / address deactivated '   type=boolean
         */
        DEACTIVATED,
        /**
         * names='wsLatitude wsLongitude location filter params '   type=string
         */
        WS_LATITUDE, WS_LONGITUDE,
        /**
         * names='neLatitude neLongitude location filter params '   type=string
         */
        NE_LATITUDE, NE_LONGITUDE,
        /**
         * names='dLatitude dLongitude location filter params '   type=string
         */
        D_LATITUDE, D_LONGITUDE,
        /**
         * names='action'   type=string      WSDL
         */
        WSDL_ACTION,
        /**
         * names='body'   type=string      WSDL
         */
        BODY,
        /**
         * names='noError' type=boolean
         */
        NOERROR,
        /**
         * names='genrt_list' type=list
         */
        GENRT_LIST,
        /**
         * names='mac_list' type=list
         */
        MAC_LIST,
        /**
         * names='cert_validity_period' type=int
         */
        CERT_VALIDITY_PERIOD,
        /**
         * names='country' type=string
         */
        COUNTRY,
        /**
         * names='region' type=string
         */
        REGION,
        /**
         * names='district' type=string
         */
        DISTRICT,
        /**
         * names='city' type=string
         */
        CITY,
        /**
         * names='street' type=string
         */
        STREET,
        /**
         * names='house_number' type=string
         */
        HOUSE_NUMBER,
        /**
         * names='email' type=string
         */
        EMAIL,
        /**
         * names='subject' type=string
         */
        SUBJECT,
        /**
         * names='message' type=string
         */
        MESSAGE,
        /**
         * names='phone' type=array|string
         */
        PHONE,
        /**
         * names='description' type=string
         */
        DESCRIPTION,
        /**
         * names='enabled' type=boolean
         */
        ENABLED,
        /**
         * names='param_name' type=string
         */
        PARAM_NAME,
        /**
         * names='param_val' type=array|string
         */
        PARAM_VAL,
        /**
         * names='skip' type= int
         */
        SKIP,
        /**
         * names='esr_domain' type= string
         */
        ESR_DOMAIN,
        /**
         * names='profile_params' type= list
         */
        PROFILE_PARAMS,
        /**
         * names='value_regex' type= list
         */
        VALUE_REGEX,
        /**
         * names='profile_value_list' type= list
         */
        PROFILE_VALUE_LIST,
        /**
         * names='key_name' type= string
         */
        KEY_NAME,
        /**
         * names='nas_key' type= string
         */
        NAS_KEY,
        /**
         * names='remote_gateway_ip' type= string
         */
        REMOTE_GATEWAY_IP,
        /**
         * names='process_id' type= string
         */
        PROCESS_ID,
        /**
         * names='nested' type= boolean
         */
        NESTED,
        /**
         * names='old_name' type= string
         */
        OLD_NAME,
        /**
         * names='params' type= string
         */
        PARAMS,
        /**
         * names='url' type= string
         */
        URL,
        /**
         * names='predicate' type= string
         */
        PREDICATE,
        /**
         * names='createNodeForDomain' type= boolean
         */
        CREATE_NODE_FOR_DOMAIN
    }

    /**
     * Записать параметр
     * @param key   - ключ
     * @param value - Значение параметра
     */
    void setParam(NbiRequestKey key, Object value);

    /**
     * Unlike setParam, this returns the request, so several values can be set in one chained
     * expression.
     */
    INbiRequest appendParam(NbiRequestKey key, Object value);

    /**
     * This is one of several ways to read a string. This form reports failure by throwing
     * CyberixException; the Result form below returns it instead.
     */
    String getStringParam(NbiRequestKey nbiRequestKey) throws CyberixException;

    /**
     * Failure comes back as an NbiResponse inside the Result instead of an exception; the Optional
     * leaves room for an absent value.
     */
    Result<Optional<String>, NbiResponse> getStringParamResult(NbiRequestKey key);

    /**
     * This overload declares no checked exception and takes the value to use when the key yields
     * nothing.
     */
    String getStringParam(NbiRequestKey nbiRequestKey, String defaultValue);

    String getStringParam(NbiRequestKey nbiRequestKey, ErrorCode errorCode, String defaultValue, boolean forceError) throws CyberixException;

    <T> T getParam(NbiRequestKey nbiRequestKey);

    /**
     * This is the Optional counterpart of getParam.
     */
    Optional<Object> getParamOptional(NbiRequestKey nbiRequestKey);

    default boolean containsParam(NbiRequestKey nbiRequestKey) {
    	// Presence means getParam returns non-null, so a key stored with a null value counts as
    	// absent.
    	return getParam(nbiRequestKey) != null;
    }

    /**
     * Each list element is one map from key to string value, for keys whose wire type is a list.
     */
    List<Map<NbiRequestKey, String>> getListParam(NbiRequestKey nbiRequestKey) throws CyberixException;

    String toString();

    <T> T getParam(NbiRequestKey nbiRequestKey, ErrorCode errorCode, Class<T> type, String name, boolean forceError) throws CyberixException;
    <T> Result<Optional<T>, NbiResponse> getParamResult(NbiRequestKey nbiRequestKey, ErrorCode errorCode, Class<T> type, String defaultValue, boolean forceError);

    String info();
}
