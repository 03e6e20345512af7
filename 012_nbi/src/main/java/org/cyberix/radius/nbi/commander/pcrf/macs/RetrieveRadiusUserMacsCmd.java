/*
 * Returns one page of MAC bindings across RADIUS accounts, filtered by domain, username, MAC,
 * last-activity range and expiry range, and sorted by a whitelisted field. Each filter is read
 * from the request and normalized first: empty strings become null, and domain names become
 * anchored regexes. The results are then fetched with a single MacsStorage.find call. The bindings
 * are converted to response items, and the total count from storage is placed in the detail field.
 */
package org.cyberix.radius.nbi.commander.pcrf.macs;

import java.util.List;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.CyberixPair;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.domain.DomainR;
import org.cyberix.radius.nbi.object.pcrf.MacAccount;
import org.cyberix.radius.nbi.object.request.DateRange;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiCodeRadiusUserMacExpiresInfo;
import org.cyberix.radius.nbi.object.response.NbiRadiusUserMacExpiresInfo;
import org.cyberix.radius.nbi.storage.pcrf.MacsStorage;
import org.cyberix.radius.nbi.tools.CommonUtils;
import org.cyberix.radius.nbi.tools.Convert;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.cyberix.radius.nbi.tools.RequestInfo;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Команда получения списка учётных записей RADIUS с привязанными МАС адресами.
 * @see SimpleCommander
 * @see NbiCodeRadiusUserMacExpiresInfo
 */
@Component
@Lazy
public class RetrieveRadiusUserMacsCmd extends SimpleCommander<NbiCodeRadiusUserMacExpiresInfo> {
    /**
     * Field-injected storage, qualified to the pcrfMacsStorage bean.
     */
    @Autowired
    @Qualifier("pcrfMacsStorage")
    private MacsStorage macsStorage;

    /**
     * Обработчик запроса на получение списка учётных записей RADIUS с привязанными МАС адресами.
     * @param request запрос на получение списка учётных записей RADIUS с привязанными МАС адресами
     * @return результат выполнения операции или ошибка запроса
     * @throws CyberixException ошибка выполнения запроса
     */
    @Override
    public NbiCodeRadiusUserMacExpiresInfo handle(INbiRequest request) throws CyberixException {
        RequestInfo requestInfo = RequestInfo.getCurrent();
        // The caller's role is used both to check a requested domain and to supply the default
        // domain regex.
        UserDetails role = requestInfo.getUserDetails();

        String domainFilter = request.getStringParam(INbiRequest.NbiRequestKey.DOMAIN);
        if (domainFilter != null && !domainFilter.isEmpty()) {
            // If the role check fails, the handler returns its code and detail unchanged.
            DomainR domainR = DomainUtils.checkDomainWithDotR(domainFilter, role, false, true);
            if (domainR.getResponse().getCode() != ErrorCode.SUCCESS.getCode()) {
                return new NbiCodeRadiusUserMacExpiresInfo(ErrorCode.getByCode(domainR.getResponse().getCode()), domainR.getResponse().getDetail());
            }
            // A leading dot selects the domain and all its subdomains, e.g. ".corp.net" becomes
            // "^(.+\.)?(corp\.net)$", which matches corp.net and a.corp.net.
            if (domainFilter.startsWith(".")) {
                domainFilter = "^(.+\\.)?(" + domainFilter.substring(1).replace(".", "\\.") + ")$";
            } else {
                // Without a leading dot, only an exact match is allowed, e.g. "corp.net" becomes
                // "^(corp\.net)$".
                domainFilter = "^(" + domainFilter.replace(".", "\\.") + ")$";
            }
        } else {
            // With no domain filter, results are limited by the role's own domain regex.
            domainFilter = role.getRoleDomainRegex();
        }

        String usernameFilter = request.getStringParam(INbiRequest.NbiRequestKey.NAME);
        if (usernameFilter != null) {
            // An empty username filter is treated as no filter; a non-empty one is passed through
            // prepareSQLRegex.
            if (usernameFilter.isEmpty()) {
                usernameFilter = null;
            }
            else {
                usernameFilter = CommonUtils.prepareSQLRegex(usernameFilter);
            }
        }

        String macFilter = request.getStringParam(INbiRequest.NbiRequestKey.MAC);
        if (macFilter != null) {
            // The MAC filter follows the same rule: empty means no filter, otherwise the value
            // goes through prepareSQLRegex.
            if (macFilter.isEmpty()) {
                macFilter = null;
            }
            else {
                macFilter = CommonUtils.prepareSQLRegex(macFilter);
            }
        }

        String orderField = request.getStringParam(INbiRequest.NbiRequestKey.ORDER_BY);
        if (orderField != null && !orderField.isEmpty()) {
            // Only these five field names are kept; any other value, e.g. "password", falls back
            // to user_name, as does an absent or empty value.
            switch(orderField) {
                case "user_domain":   break;
                case "mac":           break;
                case "expires":       break;
                case "last_activity": break;
                case "user_name":     break;
                default: orderField = JsonMsgLabel.user_name.name();
            }
        } else {
            orderField = JsonMsgLabel.user_name.name();
        }

        // The sort direction is normalized further down, just before the storage call.
        String orderType = request.getStringParam(INbiRequest.NbiRequestKey.ORDER_TYPE);

        ErrorCode errCode = ErrorCode.INCORRECT_COUNT_VALUE;
        // Count is mandatory, and a value below 1 throws instead of returning an error response.
        Integer count = request.getParam(INbiRequest.NbiRequestKey.COUNT, errCode, Integer.class, "count", true);
        if (count < 1)
            throw CyberixException.localized(errCode, count);

        errCode = ErrorCode.INCORRECT_PAGE_VALUE;
        // Pages are numbered from 1, so 0 or a negative page throws.
        Integer page = request.getParam(INbiRequest.NbiRequestKey.PAGE, errCode, Integer.class, "page", true);
        if (page < 1)
            throw CyberixException.localized(errCode, page);

        // Both date ranges are optional and carry no error code of their own.
        DateRange lastActivityFilter = request.getParam(INbiRequest.NbiRequestKey.LAST_ACTIVITY, null,
                DateRange.class, "lastActivity", false);

        DateRange expiresFilter = request.getParam(INbiRequest.NbiRequestKey.EXPIRES, null,
                DateRange.class, "expires", false);

        // Anything other than ASC or DESC, in any letter case, becomes ASC; e.g. "desc" is kept,
        // "down" becomes ASC.
        if (orderType == null || !(orderType.equalsIgnoreCase("ASC") || orderType.equalsIgnoreCase("DESC"))) orderType = "ASC";

        // The storage returns the page of bindings together with the total count of matches.
        CyberixPair<List<MacAccount>, Long> result = macsStorage.find(
                macFilter,
                usernameFilter,
                domainFilter,
                lastActivityFilter,
                expiresFilter,
                orderField,
                orderType,
                count,
                page
        );

        List<MacAccount> batch = result.getParamOne();
        NbiRadiusUserMacExpiresInfo[] macs = null;
        // A null batch leaves macs null rather than an empty array.
        if (batch != null) {
            macs = Convert.convert(batch.toArray(new MacAccount[batch.size()]), NbiRadiusUserMacExpiresInfo.class);
        }

        NbiCodeRadiusUserMacExpiresInfo info = new NbiCodeRadiusUserMacExpiresInfo(macs);
        // The total count goes into the detail field as text, e.g. 42 becomes "42".
        info.setDetail(String.valueOf(result.getParamTwo()));
        return info;
    }
}
