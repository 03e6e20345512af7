/*
 * Validates and normalizes the parameters of SSID requests for the subclasses: name, domain,
 * description, and an attribute list turned into a map keyed by SSIDAttr. getAttributes builds the
 * full map and passes it to checkAttributes. getEmptyAttributes builds a partial map without that
 * check, and mergeValues later overlays it on stored values and checks the result. checkAttributes
 * does more than check: it fills defaults, normalizes some values and removes others in the
 * caller's map. createLogs writes the audit record into the shared logs field, and
 * removeSsidShaper and removeSsidSchedules clear storage tied to an SSID, notifying PCRF of shaper
 * changes.
 */
package org.cyberix.radius.nbi.commander.ssid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.commander.ICommander;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.exception.SystemErrorException;
import org.cyberix.radius.nbi.logger.Log;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.ErrorCodeWith;
import org.cyberix.radius.nbi.object.LogResultFlag;
import org.cyberix.radius.nbi.object.LogsFunction;
import org.cyberix.radius.nbi.object.LogsInfo;
import org.cyberix.radius.nbi.object.LogsMode;
import org.cyberix.radius.nbi.object.domain.DomainR;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.IResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeNameResponse;
import org.cyberix.radius.nbi.object.response.NbiNameDomain;
import org.cyberix.radius.nbi.object.ssid.ActiveServer;
import org.cyberix.radius.nbi.object.ssid.CaptivePortalVerifyMode;
import org.cyberix.radius.nbi.object.ssid.SSIDAttr;
import org.cyberix.radius.nbi.object.ssid.SSIDPriority;
import org.cyberix.radius.nbi.object.ssid.SecurityType;
import org.cyberix.radius.nbi.service.NbiCons;
import org.cyberix.radius.nbi.service.pcrf.PcrfApi;
import org.cyberix.radius.nbi.storage.pcrf.ShaperStorage;
import org.cyberix.radius.nbi.storage.wificab.SchedulerStorage;
import org.cyberix.radius.nbi.tools.Convert;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.cyberix.radius.nbi.tools.RequestInfo;
import org.cyberix.softwlc.pcrf.client.errors.PcrfReplyValidator;
import org.cyberix.softwlc.pcrf.client.model.Reply;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Shared base for SSID commanders; apart from injected beans, its only instance state is logs,
 * which createLogs replaces on each call, so a subclass should read it only after calling
 * createLogs.
 */
public abstract class ModifySsidCommander<T extends IResponse>
        implements ICommander<T> {

    /**
     * Inserted by checkRadiusServerSettings only when private RADIUS settings apply and the
     * request did not supply a value.
     */
    private static final String RADIUS_ACCOUNTING_PERIOD_DEFAULT = "30";
    private static final String RADIUS_PORT_DEFAULT = "1812";
    /**
     * Inserted by checkAttributes only when Priority is p8021 and no Vlan_Priority was supplied.
     */
    private static final String VLAN_PRIORITY_DEFAULT = "0";

    /**
     * Used by removeSsidShaper to delete the shapers bound to an SSID.
     */
    @Autowired
    @Qualifier("pcrfShapersStorage")
    protected ShaperStorage shaperStorage;
    /**
     * Used by removeSsidSchedules.
     */
    @Autowired
    @Qualifier("schedulerStorage")
    protected SchedulerStorage schedulerStorage;
    /**
     * Its shaper API may be null; removeSsidShaper then skips the PCRF notifications.
     */
    @Autowired
    protected PcrfApi pcrfApi;
    /**
     * Overwritten by every createLogs call with a fresh record whose result flag is already OK.
     */
    protected LogsInfo logs;

    /**
     * checkPolicy runs this commander on the same request to obtain the names of existing
     * policies.
     */
    @Autowired
    private RetrievePolicyListCommander policyCommander;

    /**
     * Получить имя SSID из запроса и проверить его по маске
     *
     * @param request запрос
     * @return имя SSID
     * @throws CyberixException Ошибки
     */
    protected String getSSIDName(INbiRequest request) throws CyberixException {
        // A missing request is reported as a system error, not as a validation error of the name.
        if (request == null) {
            throw new SystemErrorException("No request params!");
        }
        String name = request.getStringParam(NbiRequestKey.NAME);
        // Null, empty and blank names are rejected; all three name checks throw the same code with
        // an empty message argument.
        if (name == null || name.trim().isEmpty())
            throw new CyberixException(ErrorCode.INCORRECT_SSID_NAME,
                    new Object[] {ErrorCode.INCORRECT_SSID_NAME.getMsg((Locale) request.getParam(NbiRequestKey.LOCALE), "")});
        // Leading or trailing whitespace is rejected, so " guest" fails even though inner spaces
        // are allowed.
        if (!name.equals(name.trim())) {
            throw new CyberixException(ErrorCode.INCORRECT_SSID_NAME,
                    new Object[] {ErrorCode.INCORRECT_SSID_NAME.getMsg((Locale) request.getParam(NbiRequestKey.LOCALE), "")});
        }
        // Whole name must be 1 to 32 characters of ASCII letters, digits, space, underscore,
        // hyphen, dot or exclamation mark; "Guest WiFi" passes, a Cyrillic name fails.
        if (!name.matches("^[ a-zA-Z0-9_\\-\\.!]{1,32}$")) {
            throw new CyberixException(ErrorCode.INCORRECT_SSID_NAME,
                    new Object[] {ErrorCode.INCORRECT_SSID_NAME.getMsg((Locale) request.getParam(NbiRequestKey.LOCALE), "")});
        }
        return name;
    }

    /**
     * Does not throw on a bad domain: it returns the domain together with the response of
     * DomainUtils.checkDomainR, so the caller must inspect that code; checkExist is passed
     * straight through.
     */
    protected ErrorCodeWith<String> getDomain(INbiRequest request,
            boolean checkExist) throws CyberixException {
        if (request == null) {
            throw new SystemErrorException("No request params!");
        }
        String domain = request.getStringParam(NbiRequestKey.DOMAIN);
        UserDetails clientRole = request.getParam(NbiRequestKey.CLIENT_ROLE);
        DomainR check = DomainUtils.checkDomainR(domain, clientRole, false, checkExist);
        return new ErrorCodeWith<String>(domain, check.getResponse());
    }

    protected String getDescr(INbiRequest request) throws CyberixException {
        if (request == null) {
            throw new SystemErrorException("No request params!");
        }
        String descr = request.getStringParam(NbiRequestKey.DESCR);
        if (descr != null) {
            // matches needs the whole string to fit, so more than 255 characters fails, and since
            // "." does not match line terminators a description containing a newline fails too;
            // null passes and is returned as null.
            if (!descr.matches(".{0,255}$")) {
                throw new CyberixException(ErrorCode.INCORRECT_DESCR,
                        new Object[] {ErrorCode.INCORRECT_DESCR.getMsg((Locale)
                                request.getParam(NbiRequestKey.LOCALE), "")});
            }
        }
        return descr;
    }

    /**
     * Strict parser for a full attribute set: an absent or empty list is an error, every entry
     * needs a known name and a non-null value, and the finished map must pass checkAttributes,
     * which may also change it.
     */
    protected Map<SSIDAttr, String> getAttributes(INbiRequest request) throws CyberixException {
        if (request == null) {
            throw new SystemErrorException("No request params!");
        }
        List<Map<NbiRequestKey, String>> attrList
                = request.getListParam(NbiRequestKey.ATTR_LIST);
        if (attrList == null || attrList.isEmpty()) {
            throw new CyberixException(ErrorCode.NO_SSID_ATTRIBUTES,
                new Object[] {ErrorCode.NO_SSID_ATTRIBUTES.getMsg((Locale)
                        request.getParam(NbiRequestKey.LOCALE))});
        }
        Map<SSIDAttr, String> result = new HashMap<>();
        //Check & save list of attributes
        for (Map<NbiRequestKey, String> attrMap : attrList) {
            // A null name is passed as is into the error message.
            String attrName = attrMap.get(NbiRequestKey.NAME);
            if (attrName == null || attrName.trim().isEmpty()) {
                throw new CyberixException(
                        ErrorCode.INCORRECT_SSID_ATTRIBUTE_NAME,
                        new Object[] {ErrorCode.INCORRECT_SSID_ATTRIBUTE_NAME.getMsg((Locale)
                                request.getParam(NbiRequestKey.LOCALE), attrName)});
            }
            SSIDAttr attr = SSIDAttr.getByName(attrName);
            if (attr == null) {
                throw new CyberixException(ErrorCode.NO_SUCH_SSID_ATTRIBUTE,
                        new Object[] {ErrorCode.NO_SUCH_SSID_ATTRIBUTE.getMsg((Locale)
                                request.getParam(NbiRequestKey.LOCALE), attrName)});
            }
            // Only null is rejected here; an empty or blank value goes on to validateValue.
            String value = attrMap.get(NbiRequestKey.VALUE);
            if (value == null) {
                throw new CyberixException(ErrorCode.INCORRECT_SSID_ATTRIBUTE_VALUE,
                        new Object[] {ErrorCode.INCORRECT_SSID_ATTRIBUTE_VALUE.getMsg((Locale)
                                request.getParam(NbiRequestKey.LOCALE), "")});
            }

            // The value is trimmed first, and the string returned by validateValue replaces the
            // raw one, so what is stored is the validated form.
            value = attr.validateValue(value.trim());
            //check policy exists
            if (attr == SSIDAttr.DiffServ_Policy_Down || attr == SSIDAttr.DiffServ_Policy_Up) {
                checkPolicy(request, value);
            }
            // HashMap put means a repeated attribute name keeps the last value in the list.
            result.put(attr, value);
        }

        //Check mandatory attributes
        checkAttributes(result);
        return result;
    }

    /**
     * Lenient variant for partial updates: a null request or an absent or empty list returns null
     * instead of throwing, so callers must handle null, and the map is not run through
     * checkAttributes; mergeValues does that after merging.
     */
    protected Map<SSIDAttr, String> getEmptyAttributes(INbiRequest request) throws CyberixException {
        if (request == null) {
            return null;
        }
        List<Map<NbiRequestKey, String>> attrList
                = request.getListParam(NbiRequestKey.ATTR_LIST);
        if (attrList == null || attrList.isEmpty()) {
            return null;
        }
        Map<SSIDAttr, String> result = new HashMap<>();
        //Check & save list of attributes
        for (Map<NbiRequestKey, String> attrMap : attrList) {
            String attrName = attrMap.get(NbiRequestKey.NAME);
            if (attrName == null || attrName.trim().isEmpty()) {
                // Unlike getAttributes, the message argument here is empty rather than the
                // attribute name.
                throw new CyberixException(
                        ErrorCode.INCORRECT_SSID_ATTRIBUTE_NAME,
                        new Object[] {ErrorCode.INCORRECT_SSID_ATTRIBUTE_NAME.getMsg((Locale) request.getParam(NbiRequestKey.LOCALE), "")});
            }
            SSIDAttr attr = SSIDAttr.getByName(attrName);
            if (attr == null) {
                throw new CyberixException(ErrorCode.NO_SUCH_SSID_ATTRIBUTE,
                        new Object[] {ErrorCode.NO_SUCH_SSID_ATTRIBUTE.getMsg((Locale) request.getParam(NbiRequestKey.LOCALE), attrName)});
            }
            String value = attrMap.get(NbiRequestKey.VALUE);
            if (value == null) {
                throw new CyberixException(ErrorCode.INCORRECT_SSID_ATTRIBUTE_VALUE,
                        new Object[] {ErrorCode.INCORRECT_SSID_ATTRIBUTE_VALUE.getMsg((Locale) request.getParam(NbiRequestKey.LOCALE), "")});
            }

            // Same per-value rules as getAttributes: trimmed, validated, and policy names
            // verified.
            value = attr.validateValue(value.trim());
            //check policy exists
            if (attr == SSIDAttr.DiffServ_Policy_Down || attr == SSIDAttr.DiffServ_Policy_Up) {
                checkPolicy(request, value);
            }
            result.put(attr, value);
        }

        return result;
    }

    /**
     * Looks up the policy names through policyCommander and requires an exact, case-sensitive
     * match; an absent or empty name list means no policy can match. For example, value "gold"
     * against names ["Gold"] throws NO_SUCH_POLICY.
     */
    protected void checkPolicy(INbiRequest request, String value) throws CyberixException {
        NbiCodeNameResponse nameListResponse = this.policyCommander.handle(request);
        Log.l.error(Arrays.toString(nameListResponse.getResponse().getName()));
        if (nameListResponse.getResponse().getName() == null ||
                nameListResponse.getResponse().getName().length == 0) {
            throw new CyberixException(ErrorCode.NO_SUCH_POLICY,
                    new Object[]{ErrorCode.NO_SUCH_POLICY.getMsg((Locale) request.getParam(NbiRequestKey.LOCALE), value)});
        }

        // Linear scan that stops at the first equal name.
        boolean contains = false;
        for (String policy : nameListResponse.getResponse().getName()) {
            if (policy.equals(value)) {
                contains = true;
                break;
            }
        }

        if (!contains) {
            throw new CyberixException(ErrorCode.NO_SUCH_POLICY,
                    new Object[]{ErrorCode.NO_SUCH_POLICY.getMsg((Locale) request.getParam(NbiRequestKey.LOCALE), value)});
        }
    }

    /**
     * Check attributes consistency
     * 
     * @param attributes attributes collection
     * @throws CyberixException Attributes are not consistent
     */
    protected void checkAttributes (Map<SSIDAttr, String> attributes) throws CyberixException {
        // Checks the map and rewrites it in place, in this order: mandatory Security_Type and
        // VAP_Status, WPA key use, per-security mandatory attributes, RADIUS, captive portal,
        // external portal, schedules, then VLAN priority.
        Log.l.debug("Attrs: %s", attributes);

        String securityType = attributes.get(SSIDAttr.Security_Type);
        if (securityType == null) {
            ErrorCode errorCode = ErrorCode.NO_MANDATORY_SSID_ATTRIBUTE;
            throw CyberixException.localized(errorCode, SSIDAttr.Security_Type.name());
        }
        String vapStatus = attributes.get(SSIDAttr.VAP_Status);
        if (vapStatus == null) {
            ErrorCode errorCode = ErrorCode.NO_MANDATORY_SSID_ATTRIBUTE;
            throw CyberixException.localized(errorCode, SSIDAttr.VAP_Status.name());
        }

        SecurityType security = SecurityType.getByName(securityType);
        // A WPA key with any security type other than wpaPersonal is rejected before the per-type
        // checks.
        if (security != SecurityType.wpaPersonal) {
            if (attributes.get(SSIDAttr.WPA_Key) != null) {
                ErrorCode errorCode = ErrorCode.INCORRECT_SSID_SECURITY_TYPE_TO_USE_WPA_KEY;
                throw CyberixException.localized(errorCode, SSIDAttr.WPA_Key.name());
            }
        }

        //WPA Enterprise specific
        //WPA Personal specific
        //Plain Text
        switch (security) {
            // WPA Enterprise requires a session key refresh rate.
            case wpaEnterprise:
                if (attributes.get(SSIDAttr.Session_Key_Refresh_Rate) == null) {
                    ErrorCode errorCode = ErrorCode.NO_MANDATORY_SSID_ATTRIBUTE;
                    throw CyberixException.localized(errorCode, SSIDAttr.Session_Key_Refresh_Rate.name());
                }
                break;
            // WPA Personal requires a broadcast key refresh rate, and when Fast_Transition_Mode is
            // exactly "on" (case-sensitive) it also requires MDID and Reassociation_Deadline.
            case wpaPersonal:
                if (attributes.get(SSIDAttr.Broadcast_Key_Refresh_Rate) == null) {
                    ErrorCode errorCode = ErrorCode.NO_MANDATORY_SSID_ATTRIBUTE;
                    throw CyberixException.localized(errorCode, SSIDAttr.Broadcast_Key_Refresh_Rate.name());
                }
                if (attributes.get(SSIDAttr.Fast_Transition_Mode) != null
                        && attributes.get(SSIDAttr.Fast_Transition_Mode).equals("on")) {
                    if (attributes.get(SSIDAttr.MDID) == null) {
                        ErrorCode errorCode = ErrorCode.NO_MANDATORY_SSID_ATTRIBUTE;
                        throw new CyberixException(errorCode, SSIDAttr.MDID.name());
                    }
                    if (attributes.get(SSIDAttr.Reassociation_Deadline) == null) {
                        ErrorCode errorCode = ErrorCode.NO_MANDATORY_SSID_ATTRIBUTE;
                        throw CyberixException.localized(errorCode, SSIDAttr.Reassociation_Deadline.name());
                    }
                }
                break;
            // Plain text security requires Radio.
            case plainText:
                if (attributes.get(SSIDAttr.Radio) == null) {
                    ErrorCode errorCode = ErrorCode.NO_MANDATORY_SSID_ATTRIBUTE;
                    throw CyberixException.localized(errorCode, SSIDAttr.Radio.name());
                }
                break;
            // Other security types are only logged; no attribute is demanded for them here.
            default:
                Log.l.error("Unknown security type: %s", security);
                break;
        }

        // Runs after the per-type checks and may add RADIUS defaults to the map.
        checkRadiusServerSettings(security, attributes);

        SSIDAttr attr = SSIDAttr.CP_Admin_Mode;
        // BooleanUtils.toBoolean gives true for "true", "on" or "yes" in any case and false for
        // null, so an absent CP_Admin_Mode skips the captive portal checks.
        if (BooleanUtils.toBoolean(attr.validateValue(attributes.get(attr), false))) {
            //Check Captive portal
            checkValue(SSIDAttr.CP_Web_Portal, attributes.get(SSIDAttr.CP_Web_Portal), true);

            // CP_Protocol is optional; when present it is validated and rewritten: "auto" in any
            // case becomes "Auto", anything else is upper-cased, so "https" is stored as "HTTPS".
            String cpProtocolValue = attributes.get(SSIDAttr.CP_Protocol);
            if (cpProtocolValue != null) {
                checkValue(SSIDAttr.CP_Protocol, cpProtocolValue, true);
                if (cpProtocolValue.equalsIgnoreCase("Auto")) {
                    cpProtocolValue = "Auto";
                } else {
                    cpProtocolValue = cpProtocolValue.toUpperCase();
                }
                attributes.put(SSIDAttr.CP_Protocol, cpProtocolValue);
            }

            // Away time and session timeout are required; User_Mobility_Domain is validated only
            // when present.
            checkValue(SSIDAttr.CP_Away_Time, attributes.get(SSIDAttr.CP_Away_Time), true);
            checkValue(SSIDAttr.CP_Session_Timeout, attributes.get(SSIDAttr.CP_Session_Timeout), true);
            checkValue(SSIDAttr.User_Mobility_Domain, attributes.get(SSIDAttr.User_Mobility_Domain), false);
        }

        attr = SSIDAttr.CP_External;
        // External portal: CP_Verification is required, and for ExternalPortal mode the URL must
        // pass validateExternalPortalUrl, whose error code is thrown with the URL as argument.
        if (BooleanUtils.toBoolean(attr.validateValue(attributes.get(attr), false))) {
            String cpvMode = attributes.get(SSIDAttr.CP_Verification);
            checkValue(SSIDAttr.CP_Verification, cpvMode, true);
            var captivePortalVerifyMode = CaptivePortalVerifyMode.getByName(cpvMode);
            String externalUrl = attributes.get(SSIDAttr.CP_External_URL);
            if (captivePortalVerifyMode == CaptivePortalVerifyMode.ExternalPortal) {
                ErrorCode validateResultCode = validateExternalPortalUrl(externalUrl);
                if (validateResultCode != ErrorCode.SUCCESS) {
                    throw CyberixException.localized(validateResultCode, externalUrl);
                }
            } else {
                // In the other modes a given URL only has to end with "/".
                if (externalUrl != null && !externalUrl.endsWith("/")) {
                    throw CyberixException.localized(ErrorCode.EXTERNAL_URL_PATH_INSUFFICIENT_SLASH);
                }
            }

            // Required in both branches, so a missing URL fails even when the mode is not
            // ExternalPortal.
            checkValue(SSIDAttr.CP_External_URL,
                    externalUrl,
                    true);
            // Stores the canonical enum name in place of the value as the request spelled it.
            if (captivePortalVerifyMode != null) {
                attributes.put(SSIDAttr.CP_Verification, captivePortalVerifyMode.name());
            }
        } else {
            // Makes CP_External explicit, so after this check the map always holds it as
            // "true"-like or "false".
            attributes.put(SSIDAttr.CP_External, String.valueOf(false));
        }
        attr = SSIDAttr.Schedule_Work_Time;
        // When work-time scheduling is on, the schedule for each of the seven days is required.
        if (BooleanUtils.toBoolean(attr.validateValue(attributes.get(attr), false))) {
            //Check schedules
            checkValue(SSIDAttr.Schedule_For_Sunday, attributes.get(SSIDAttr.Schedule_For_Sunday), true);
            checkValue(SSIDAttr.Schedule_For_Monday, attributes.get(SSIDAttr.Schedule_For_Monday), true);
            checkValue(SSIDAttr.Schedule_For_Tuesday, attributes.get(SSIDAttr.Schedule_For_Tuesday), true);
            checkValue(SSIDAttr.Schedule_For_Wednesday, attributes.get(SSIDAttr.Schedule_For_Wednesday), true);
            checkValue(SSIDAttr.Schedule_For_Thursday, attributes.get(SSIDAttr.Schedule_For_Thursday), true);
            checkValue(SSIDAttr.Schedule_For_Friday, attributes.get(SSIDAttr.Schedule_For_Friday), true);
            checkValue(SSIDAttr.Schedule_For_Saturday, attributes.get(SSIDAttr.Schedule_For_Saturday), true);
        }

        // Нужно добавить дефолтный приоритет влана, если не прийдет в запросе
        String value = attributes.get(SSIDAttr.Priority);
        // Vlan_Priority survives only with 802.1p priority and then defaults to "0" if absent;
        // with any other priority, or none, a supplied Vlan_Priority is removed.
        if (SSIDPriority.p8021.name().equals(value)) {
            attributes.putIfAbsent(SSIDAttr.Vlan_Priority, VLAN_PRIORITY_DEFAULT);
        } else {
            attributes.remove(SSIDAttr.Vlan_Priority);
        }
    }

    /**
     * Does nothing unless hasPrivateRadiusSettings is true; then it fills the accounting-period
     * and port defaults, picks the active server and requires that server's address and key.
     */
    private void checkRadiusServerSettings(SecurityType security, Map<SSIDAttr, String> attributes) throws CyberixException {
        boolean privateRadius = hasPrivateRadiusSettings(security, attributes);

        if (!privateRadius) {
            return;
        }
        //Общий параметр
        String useGlobalRadius = attributes.get(SSIDAttr.Use_Global_Radius);

        //Любой сервак необходим этот параметр
        attributes.putIfAbsent(SSIDAttr.Radius_Accounting_Period, RADIUS_ACCOUNTING_PERIOD_DEFAULT);
        attributes.putIfAbsent(SSIDAttr.Radius_Port, RADIUS_PORT_DEFAULT);

        // Without Active_Server, the first server with both address and key is chosen in the order
        // primary, backup 1, 2, 3; for example, only Radius_IP_Address_2 and Radius_Key_2 set
        // gives backuptwo. The chosen name is not written back to the map.
        String radiusActiveServer = attributes.get(SSIDAttr.Active_Server);
        if (radiusActiveServer == null) {
            if (attributes.get(SSIDAttr.Radius_IP_Address) != null && attributes.get(SSIDAttr.Radius_Key) != null) {
                radiusActiveServer = ActiveServer.primary.name();
            }
            else if (attributes.get(SSIDAttr.Radius_IP_Address_1) != null && attributes.get(SSIDAttr.Radius_Key_1) != null) {
                radiusActiveServer = ActiveServer.backupone.name();
            }
            else if (attributes.get(SSIDAttr.Radius_IP_Address_2) != null && attributes.get(SSIDAttr.Radius_Key_2) != null) {
                radiusActiveServer = ActiveServer.backuptwo.name();
            }
            else if (attributes.get(SSIDAttr.Radius_IP_Address_3) != null && attributes.get(SSIDAttr.Radius_Key_3) != null) {
                radiusActiveServer = ActiveServer.backupthree.name();
            } else {
                ErrorCode errorCode = ErrorCode.NO_MANDATORY_SSID_ATTRIBUTE;
                throw CyberixException.localized(errorCode, SSIDAttr.Active_Server);
            }
        }

        // An explicit but unknown server name fails with the attribute-value error rather than the
        // missing-attribute one.
        ActiveServer activeServer = ActiveServer.getByName(radiusActiveServer);
        if (activeServer == null) {
            ErrorCode errorCode = ErrorCode.NO_MANDATORY_SSID_ATTRIBUTE_VALUE;
            throw CyberixException.localized(errorCode, SSIDAttr.Active_Server);
        }

        // For an explicitly named server both its address and key must be present; for an inferred
        // one this always holds.
        switch (activeServer) {
            case primary: {
                if (attributes.get(SSIDAttr.Radius_IP_Address) == null) {
                    ErrorCode errorCode = ErrorCode.NO_MANDATORY_SSID_ATTRIBUTE;
                    throw new CyberixException(errorCode, SSIDAttr.Radius_IP_Address);
                }
                if (attributes.get(SSIDAttr.Radius_Key) == null) {
                    ErrorCode errorCode = ErrorCode.NO_MANDATORY_SSID_ATTRIBUTE;
                    throw CyberixException.localized(errorCode, SSIDAttr.Radius_Key);
                }
                break;
            }
            case backupone: {
                if (attributes.get(SSIDAttr.Radius_IP_Address_1) == null) {
                    ErrorCode errorCode = ErrorCode.NO_MANDATORY_SSID_ATTRIBUTE;
                    throw CyberixException.localized(errorCode, SSIDAttr.Radius_IP_Address_1);
                }
                if (attributes.get(SSIDAttr.Radius_Key_1) == null) {
                    ErrorCode errorCode = ErrorCode.NO_MANDATORY_SSID_ATTRIBUTE;
                    throw CyberixException.localized(errorCode, SSIDAttr.Radius_Key_1);
                }
                break;
            }
            case backuptwo: {
                if (attributes.get(SSIDAttr.Radius_IP_Address_2) == null) {
                    ErrorCode errorCode = ErrorCode.NO_MANDATORY_SSID_ATTRIBUTE;
                    throw CyberixException.localized(errorCode, SSIDAttr.Radius_IP_Address_2);
                }
                if (attributes.get(SSIDAttr.Radius_Key_2) == null) {
                    ErrorCode errorCode = ErrorCode.NO_MANDATORY_SSID_ATTRIBUTE;
                    throw CyberixException.localized(errorCode, SSIDAttr.Radius_Key_2);
                }
                break;
            }
            case backupthree: {
                if (attributes.get(SSIDAttr.Radius_IP_Address_3) == null) {
                    ErrorCode errorCode = ErrorCode.NO_MANDATORY_SSID_ATTRIBUTE;
                    throw CyberixException.localized(errorCode, SSIDAttr.Radius_IP_Address_3);
                }
                if (attributes.get(SSIDAttr.Radius_Key_3) == null) {
                    ErrorCode errorCode = ErrorCode.NO_MANDATORY_SSID_ATTRIBUTE;
                    throw CyberixException.localized(errorCode, SSIDAttr.Radius_Key_3);
                }
                break;
            }
        }
    }

    /**
     * A null value fails only when required; a non-null value is checked by validateValue, whose
     * return value is dropped, so no normalization from this call reaches the map.
     */
    private void checkValue(SSIDAttr attr, String value, boolean isRequired)
            throws CyberixException {
        if (value != null) {
            attr.validateValue(value, isRequired);
        } else if (isRequired) {
            ErrorCode errorCode = ErrorCode.NO_MANDATORY_SSID_ATTRIBUTE;
            throw CyberixException.localized(errorCode, attr.name());
        }
    }

    /**
     * New values win: an old entry is carried over only if newValues lacks that attribute. Both
     * maps are mutated, overlapping keys are removed from oldValues, and the merged newValues must
     * pass checkAttributes. For example, old {A=1, B=2} with new {B=3} gives {A=1, B=3}.
     */
    protected Map<SSIDAttr, String> mergeValues(Map<SSIDAttr, String> oldValues,
            Map<SSIDAttr, String> newValues) throws CyberixException {
        for (SSIDAttr attr : newValues.keySet()) {
            String value = oldValues.get(attr);
            if (value != null) {
                oldValues.remove(attr);
            }
        }
        for (SSIDAttr attr : oldValues.keySet()) {
            newValues.put(attr, oldValues.get(attr));
        }
        checkAttributes(newValues);
        return newValues;
    }

    /**
     * Builds the audit text and stores a fresh record in logs; the date is added only for ADD, and
     * the numbered parameter list is left out for EDIT, where logsFunction is dereferenced when
     * attributes is non-null.
     */
    protected void createLogs(String name, String domain, String descr,
            Map<SSIDAttr, String> attributes, String clientLogin, String clientIp,
            LogsFunction logsFunction) {
        StringBuilder sb = new StringBuilder(512);
        sb.append("\n Name:");
        sb.append(name);
        sb.append("\n DomainName:");
        sb.append(domain);
        if (descr != null) {
            sb.append("\n Descr:");
            sb.append(descr);
        }
        if (logsFunction == LogsFunction.ADD) {
            sb.append("\n Date:");
            sb.append(Convert.getEuroDateTime(new Date()));
        }
        if (attributes != null && !logsFunction.equals(LogsFunction.EDIT)) {
            sb.append("\n == Parameters ==\n");
            // Numbering starts at 1 and follows HashMap iteration order, which is not the request
            // order.
            int ic = 1;
            for (SSIDAttr attr : attributes.keySet()) {
                sb.append(" - ");
                sb.append(ic);
                sb.append(") ");
                sb.append(attr.getName());
                sb.append('=');
                sb.append(attributes.get(attr));
                sb.append('\n');
                ic++;
            }
        }
        logs = new LogsInfo(clientLogin, clientIp, LogsMode.SSID, logsFunction);
        logs.setSubName(name);
        logs.setSubDomain(domain);
        // The parameter count is recorded even for EDIT, where the list itself is not printed.
        if (attributes != null) {
            logs.setParamName("Params size");
            logs.setNewValue(attributes.size());
        }
        logs.setInfo(sb);
        logs.setResultFlag(LogResultFlag.OK);
    }

    /**
     * Deletes the SSID's shapers through storage, which returns the domains whose shapers changed,
     * then notifies PCRF once per domain; an empty or null result means there is nothing to
     * notify.
     */
    protected void removeSsidShaper(NbiNameDomain ssid) throws CyberixException {
        Log.l.debug("Clear SSID shapers for all %s", ssid);
        List<String> changed = shaperStorage.deleteVlanShaper(null, ssid);
        Log.l.debug("Changed shapers: %s", changed);
        if (changed == null || changed.isEmpty()) {
            return;
        }
        // Without a shaper API the storage deletion still stands and only the notifications are
        // skipped.
        if (pcrfApi.getShaperApi() == null) {
            return;
        }
        for (String domain : changed) {
            // Each notification is wrapped on its own, so a failure, including any exception
            // thrown by reply validation, is logged and the loop goes on to the next domain
            // without propagating.
            try {
                Reply reply = pcrfApi.getShaperApi().notifyShaperChanged(domain,
                        ssid.getName(), ssid.getDomain());
                PcrfReplyValidator.validate(reply, RequestInfo.getCurrent().getLocale());
            } catch (Exception e) {
                String cmd = String.format("notifyShaperChanged(%s, %s, %s)",
                        domain, ssid.getName(), ssid.getDomain());
                Log.http.error(
                        ErrorCode.PCRF_API_ERROR.getMsg(RequestInfo.getCurrent().getLocale(),
                            cmd, e.getMessage()),
                        e);
            }
        }
    }

    /**
     * Delegates to the scheduler storage for the given SSID.
     */
    protected void removeSsidSchedules(NbiNameDomain ssid) throws CyberixException {
        Log.l.debug("Remove all schedules for ssid %s", ssid);
        schedulerStorage.removeSchedules(ssid);
    }

    /**
     * Нужно ли проверить обязательность использования Radius
     */
    protected boolean hasPrivateRadiusSettings(SecurityType security, Map<SSIDAttr, String> attributes) {
        if (SecurityType.wpaEnterprise.equals(security)) {
            return true;
        }

        //Возьмем значение из параметров, которые пришли
        if (security != null && security.isCaptivePortalAllowed() && attributes != null) {
            String enabled = attributes.get(SSIDAttr.CP_Admin_Mode);
            return enabled != null && Boolean.TRUE.toString().equalsIgnoreCase(enabled);
        }

        return false;
    }

    /**
     * Validate Tls Settings:
     *  - TLS settings can be set only for 'WPA Enterprise' security type.
     *  - TLS Required settings can be set only for enabled TLS
     * 
     * @param ssidAttributes ssid attributes
     * @return error code
     * @throws CyberixException error validating
     */
    protected static ErrorCode validateSsidTlsSetting(Map<SSIDAttr, String> ssidAttributes) throws CyberixException {
        final String ssidSecurityTypeName = ssidAttributes.get(SSIDAttr.Security_Type);
        final SecurityType ssidSecurityType = SecurityType.getByValue(ssidSecurityTypeName);

        final boolean isWpaEnterprise = ssidSecurityType == SecurityType.wpaEnterprise;
        final boolean isTlsEnabled = Boolean.TRUE.toString().equals(ssidAttributes.get(SSIDAttr.TLS_Enable));
        final boolean isTlsRequired = Boolean.TRUE.toString().equals(ssidAttributes.get(SSIDAttr.TLS_Required));

        // TLS settings can be set only for 'WPA Enterprise' security type
        if (!isWpaEnterprise && (isTlsEnabled || isTlsRequired)) {
            return ErrorCode.INCORRECT_SSID_SECURITY_TYPE_TO_USE_TLS;
        }

        // Cannot use 'TLS Required', with 'Enable TLS' disabled
        if (isWpaEnterprise && !isTlsEnabled && isTlsRequired) {
            return ErrorCode.TLS_NOT_ENABLED_TO_USE_TLS_REQUIRED;
        }

        return ErrorCode.SUCCESS;
    }

    private static ErrorCode validateExternalPortalUrl(String url) {
        if (url == null || url.isEmpty()) {
            return ErrorCode.EXTERNAL_URL_EMPTY;
        }
        String[] querySplit = url.split("\\?");
        String query = querySplit.length > 1 ? querySplit[1] : "";

        if (!StringUtils.isEmpty(query)) {
            // The query as a whole must match the allowed parameter pattern before placeholders
            // are extracted.
            var pattern = NbiCons.SSID_EXTERNAL_URL_QUERY_PARAMS_PATTERN;
            var matcher = pattern.matcher(query);
            if (!matcher.matches()) {
                return ErrorCode.INCORRECT_URL;
            }

            pattern = NbiCons.SSID_EXTERNAL_URL_GET_PLACESHOLDERS;
            matcher = pattern.matcher(query);

            var matches = new ArrayList<String>();
            int length = 0;

            // Each placeholder found must be in the allowed set; length records where the last
            // match ended.
            while (matcher.find()) {
                var placeholder = matcher.group(1);
                matches.add(placeholder);
                length = matcher.end();
                if (!NbiCons.EXTERNAL_URL_ALLOWED_PLACEHOLDERS.contains(placeholder)) {
                    return ErrorCode.EXTERNAL_URL_INVALID_PLACEHOLDER;
                }
            }

            long count = matches.size();
            // At least one placeholder is needed, and no more than the allowed set has entries.
            if (count < 1 || count > NbiCons.EXTERNAL_URL_ALLOWED_PLACEHOLDERS.size()) {
                return ErrorCode.EXTERNAL_URL_INCORRECT_COUNT;
            }

            // Text after the last placeholder is rejected, reusing the count error code.
            if (length < query.length()) {
                return ErrorCode.EXTERNAL_URL_INCORRECT_COUNT;
            }
        } else {
            if (!url.endsWith("/")) {
                return ErrorCode.EXTERNAL_URL_PATH_INSUFFICIENT_SLASH;
            }
        }
        return ErrorCode.SUCCESS;
    }
}
