/*
 * Reads and checks the parameters that create or edit requests for RADIUS users carry, and turns
 * them into objects the storage layer accepts. Handled parameters include user and auth names,
 * domains, tariff codes, attribute lists, certificate data and paging or sort options. Most
 * getters throw CyberixException with a message localized by the request's LOCALE parameter;
 * getDomain, getNewDomain, getStringParameter and getUser instead return an ErrorCodeWith, and the
 * password helpers return a Result, so callers must inspect the response. Subclasses supply the
 * command logic and call these helpers. The helpers share the storage beans that Spring injects
 * through the setters at the end. A typical flow runs getAttributes first, then fillUserTlsAttrs
 * and addHashPasswordAttr, which add or replace entries in the collected attributes, then
 * checkUsersLimit before new users are stored.
 */
package org.cyberix.radius.nbi.commander.user;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.commander.ICommander;
import org.cyberix.radius.nbi.commander.user.utils.PasswordType;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.exception.SystemErrorException;
import org.cyberix.radius.nbi.object.Domain;
import org.cyberix.radius.nbi.object.DomainProperty;
import org.cyberix.radius.nbi.object.CyberixPair;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.ErrorCodeWith;
import org.cyberix.radius.nbi.object.OrderLimitCause;
import org.cyberix.radius.nbi.object.RadiusAttr;
import org.cyberix.radius.nbi.object.RadiusAttrObj;
import org.cyberix.radius.nbi.object.RadiusOper;
import org.cyberix.radius.nbi.object.RadiusUser;
import org.cyberix.radius.nbi.object.UserCategory;
import org.cyberix.radius.nbi.object.domain.DomainR;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.IResponse;
import org.cyberix.radius.nbi.object.response.NbiNameDomain;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.tariff.RadiusTariff;
import org.cyberix.radius.nbi.object.tls.CertificateSubjectInfo;
import org.cyberix.radius.nbi.object.tls.TlsCrtData;
import org.cyberix.radius.nbi.storage.DomainStorage;
import org.cyberix.radius.nbi.storage.RadiusStorage;
import org.cyberix.radius.nbi.storage.ServiceStorageMySql;
import org.cyberix.radius.nbi.storage.TariffStorage;
import org.cyberix.radius.nbi.storage.auth.AuthServiceStorage;
import org.cyberix.radius.nbi.storage.pcrf.MacsStorage;
import org.cyberix.radius.nbi.tools.Convert;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.cyberix.radius.nbi.tools.sso.Result;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Abstract, so only subclasses that implement the ICommander response type are instantiated; all
 * helpers here are protected or private and keep no per-request state beyond the injected
 * storages.
 */
public abstract class ModifyRadiusUserCommander<T extends IResponse> implements ICommander<T> {

    /**
     * An SQL-style sort expression rather than a plain column; getOrderLimitCause maps a request
     * value of "domain" to it, and lowercasing leaves it unchanged.
     */
    public static final String SORT_DOMAIN = "reverse(domain)";
    public static final String SORT_TARIFF = "groupname";
    public static final String SORT_USERNAME = "username";

    /**
     * Characters that a certificate subject field may not begin or end with;
     * startsOrEndsWithRestricted checks them, but they remain allowed in the middle of a value.
     */
    private static final String[] RESTRICTED_CHARS_ARRAY = new String[]{"_", "-"};

    public static final Pattern EMAIL_PATTERN = Pattern.compile("[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}");
    /**
     * In Java \w covers ASCII letters, digits and underscore by default; with whitespace, dot and
     * hyphen this is the whole alphabet allowed for state, location and organization.
     */
    private static final Pattern ONLY_LATIN_PATTERN_WITH_SPACES = Pattern.compile("[\\w\\s.-]+");
    /**
     * Same set plus Cyrillic; ё and Ё are listed separately because they fall outside the а-я and
     * А-Я ranges. Only the organization unit uses it.
     */
    private static final Pattern ONLY_LATIN_AND_RUSSIAN_PATTERN_WITH_SPACES = Pattern.compile("[\\w\\s.\\-а-яА-ЯёЁ]+");
    /**
     * Applied with find(), so a single occurrence anywhere in the value rejects it.
     */
    private static final Pattern RESTRICTED_CHARS = Pattern.compile("[=@+#$%^&*|']");

    protected TariffStorage tariffStorage;
    protected RadiusStorage radiusStorage;
    protected DomainStorage domainStorage;
    protected AuthServiceStorage authServiceStorage;
    protected ServiceStorageMySql serviceStorageMySql;
    protected MacsStorage macsStorage;

    /**
     * wifiMode picks where the creation-date attribute definition comes from: the static
     * RadiusAttr catalog or authServiceStorage. The value is the current time formatted by
     * Convert.getEuroDateTime, with operator OP1.
     */
    protected RadiusAttrObj getCreateDateAttr(final boolean wifiMode) {
        return new RadiusAttrObj(wifiMode ? RadiusAttr.getCreateDate() : authServiceStorage.getCreateDate(),
                RadiusOper.OP1.getOp(), Convert.getEuroDateTime(new Date()));
    }

    /**
     * Requires USER_NAME, trims it, and accepts 1 to 64 characters of letters, digits, underscore,
     * space, '@', '.' or '-'. For example "  alice@corp " is returned as "alice@corp". A null,
     * blank or too-long name throws INCORRECT_USERNAME, whose message quotes the name (null when
     * absent).
     */
    protected String getUsername(final INbiRequest request) throws CyberixException {
        if (request == null) {
            throw new SystemErrorException("No request params!");
        }
        String userName = request.getStringParam(INbiRequest.NbiRequestKey.USER_NAME);
        // The trim is assigned inside the condition so that both the regex and the returned value
        // see the trimmed name; the null test comes first so trim never runs on null.
        if (userName == null || (userName = userName.trim()).isEmpty() || !userName.matches("^[\\w @\\.-]{1,64}$")) {
            throw new CyberixException(ErrorCode.INCORRECT_USERNAME, new Object[]{ErrorCode.INCORRECT_USERNAME.getMsg(request
                    .getParam(INbiRequest.NbiRequestKey.LOCALE), new Object[]{userName})});
        }
        return userName;
    }

    /**
     * Same rule as getUsername applied to AUTH_USER. The regex has no anchors, but String.matches
     * already demands a whole-string match, so the effect is identical.
     */
    protected String getAuthUser(final INbiRequest request) throws CyberixException {
        if (request == null) {
            throw new SystemErrorException("No request params!");
        }
        String userName = request.getStringParam(INbiRequest.NbiRequestKey.AUTH_USER);
        if (userName == null || (userName = userName.trim()).isEmpty() || !userName.matches("[\\w \\.@\\-]{1,64}")) {
            throw new CyberixException(ErrorCode.INCORRECT_AUTH_USER, new Object[]{ErrorCode.INCORRECT_AUTH_USER
                    .getMsg(request.getParam(INbiRequest.NbiRequestKey.LOCALE), new Object[]{userName})});
        }
        return userName;
    }

    /**
     * Unlike the user getters, the role is optional: a missing AUTH_ROLE returns null. A present
     * but blank or badly formed value throws INCORRECT_AUTH_ROLE. The local variable is named
     * userName but holds the role.
     */
    protected String getAuthRole(final INbiRequest request) throws CyberixException {
        if (request == null) {
            throw new SystemErrorException("No request params!");
        }
        String userName = request.getStringParam(INbiRequest.NbiRequestKey.AUTH_ROLE);
        if (userName != null && ((userName = userName.trim()).isEmpty() || !userName.matches("[\\w \\.@\\-]{1,64}"))) {
            throw new CyberixException(ErrorCode.INCORRECT_AUTH_ROLE, new Object[]{ErrorCode.INCORRECT_AUTH_ROLE
                    .getMsg(request.getParam(INbiRequest.NbiRequestKey.LOCALE), new Object[]{userName})});
        }
        return userName;
    }

    /**
     * No validation at all: returns the trimmed USER_NAME, which may be null or an empty string,
     * so callers must handle both.
     */
    protected String getEmptyUsername(final INbiRequest request) throws CyberixException {
        if (request == null) {
            throw new SystemErrorException("No request params!");
        }
        String userName = request.getStringParam(INbiRequest.NbiRequestKey.USER_NAME);
        if (userName != null) {
            userName = userName.trim();
        }
        return userName;
    }

    /**
     * Nothing is thrown for a bad domain. An empty DOMAIN is turned into null before
     * DomainUtils.checkDomainR sees it, and the checker's response is returned beside the domain
     * for the caller to inspect. checkExist is passed through as the checker's last argument.
     */
    protected ErrorCodeWith<String> getDomain(final INbiRequest request, final boolean checkExist) throws CyberixException {
        throwNullRequest(request);
        String domain = request.getStringParam(INbiRequest.NbiRequestKey.DOMAIN, "");
        UserDetails role = request.getParam(INbiRequest.NbiRequestKey.CLIENT_ROLE);
        domain = domain.isEmpty() ? null : domain;
        DomainR check = DomainUtils.checkDomainR(domain, role, false, checkExist);
        return new ErrorCodeWith<>(domain, check.getResponse());
    }

    /**
     * A null or empty value yields an INCORRECT_REQUEST_PARAM response naming the key, yet the raw
     * value is still returned. The value is not trimmed, so "  " counts as present.
     */
    protected ErrorCodeWith<String> getStringParameter(INbiRequest request, INbiRequest.NbiRequestKey key) throws CyberixException {
        throwNullRequest(request);
        String stringParam = request.getStringParam(key);
        NbiResponse response;
        if (Strings.isNullOrEmpty(stringParam)) {
            response = NbiResponse.localized(ErrorCode.INCORRECT_REQUEST_PARAM, key);
        } else {
            response = new NbiResponse();
        }
        return new ErrorCodeWith<>(stringParam, response);
    }

    /**
     * Shared null-request guard, used by getDomain and getStringParameter; the other getters
     * repeat the same check inline with the same message.
     */
    private void throwNullRequest(INbiRequest request) throws SystemErrorException {
        if (request == null) {
            throw new SystemErrorException("No request params!");
        }
    }

    /**
     * Same as getDomain but reads NEW_DOMAIN and always passes true as the checker's existence
     * flag, the argument getDomain exposes as checkExist.
     */
    protected ErrorCodeWith<String> getNewDomain(final INbiRequest request) throws CyberixException {
        if (request == null) {
            throw new SystemErrorException("No request params!");
        }
        String domain = request.getStringParam(INbiRequest.NbiRequestKey.NEW_DOMAIN, "");
        domain = domain.isEmpty() ? null : domain;
        UserDetails role = request.getParam(INbiRequest.NbiRequestKey.CLIENT_ROLE);
        DomainR check = DomainUtils.checkDomainR(domain, role, false, true);
        return new ErrorCodeWith<>(domain, check.getResponse());
    }

    /**
     * Convenience overload that fixes checkEmptyAttrs to true, so a missing or empty ATTR_LIST
     * throws NO_RADIUS_USER_ATTRIBUTES.
     */
    protected List<RadiusAttrObj> getAttributes(final INbiRequest request, final boolean mandatoryPassword,
                                                final boolean wifiMode, final boolean editMode, final boolean mandatoryUTC)
            throws CyberixException {
        return getAttributes(request, mandatoryPassword, wifiMode, editMode, mandatoryUTC, true);
    }

    /**
     * Converts each ATTR_LIST entry (a map holding NAME, OPER and VALUE) into a RadiusAttrObj in
     * several steps: it resolves the attribute, checks the operator against it, matches the value
     * against the attribute's regex, normalizes a few known values and drops duplicates. In edit
     * mode an entry without VALUE becomes a removal marker instead. Cleartext-Password and
     * Cyberix-User-Timezone are remembered so they can be enforced after the loop when
     * mandatoryPassword or mandatoryUTC is set.
     */
    protected List<RadiusAttrObj> getAttributes(final INbiRequest request, final boolean mandatoryPassword,
                                                final boolean wifiMode, final boolean editMode, final boolean mandatoryUTC,
                                                final boolean checkEmptyAttrs)
            throws CyberixException {
        if (request == null) {
            throw new SystemErrorException("No request params!");
        }
        List<Map<INbiRequest.NbiRequestKey, String>> attrList = request.getListParam(INbiRequest.NbiRequestKey.ATTR_LIST);
        // With checkEmptyAttrs false a null or empty list is accepted and simply produces an empty
        // result, unless a mandatory password or timezone is then required.
        if (checkEmptyAttrs && (attrList == null || attrList.isEmpty())) {
            throw new CyberixException(ErrorCode.NO_RADIUS_USER_ATTRIBUTES, new Object[]{ErrorCode.NO_RADIUS_USER_ATTRIBUTES
                    .getMsg(request.getParam(INbiRequest.NbiRequestKey.LOCALE), new Object[]{""})});
        }
        if (attrList == null) {
            attrList = new ArrayList<>();
        }

        RadiusAttrObj passAttr = null;
        RadiusAttrObj utcAttr = null;
        List<RadiusAttrObj> attrObjList = new ArrayList<>();
        List<RadiusAttrObj> removeAttrObjList = new ArrayList<>();

        for (Map<INbiRequest.NbiRequestKey, String> attr : attrList) {
            String attrName = attr.get(INbiRequest.NbiRequestKey.NAME);
            // The error for a missing or blank name always quotes the literal text "null", not the
            // received value.
            if (attrName == null || (attrName = attrName.trim()).isEmpty()) {
                throw new CyberixException(ErrorCode.INCORRECT_RADIUS_ATTRIBUTE_NAME, new Object[]{ErrorCode.INCORRECT_RADIUS_ATTRIBUTE_NAME
                        .getMsg(request.getParam(INbiRequest.NbiRequestKey.LOCALE), new Object[]{"null"})});
            }

            RadiusAttr userAttr;
            ErrorCode noAttrCode;
            // The mode decides both the lookup source and the error: wifi mode uses the static
            // RadiusAttr catalog and reports INCORRECT_RADIUS_ATTRIBUTE_NAME, while the other mode
            // asks authServiceStorage and reports UNKNOWN_AUTH_ATTR.
            if (wifiMode) {
                userAttr = RadiusAttr.parseRadiusAttr(attrName.trim(), true);
                noAttrCode = ErrorCode.INCORRECT_RADIUS_ATTRIBUTE_NAME;
            } else {
                userAttr = authServiceStorage.parseRadiusAttr(attrName.trim(), true, true);
                noAttrCode = ErrorCode.UNKNOWN_AUTH_ATTR;
            }
            if (userAttr == null) {
                throw CyberixException.localized(noAttrCode, attrName.trim());
            }
            // In edit mode an entry with no VALUE key marks the attribute for deletion: the object
            // carries null op and value and skips the operator and value checks. Outside edit mode
            // the same entry continues and fails the value check further down.
            if (attr.get(INbiRequest.NbiRequestKey.VALUE) == null && editMode) {
                RadiusAttrObj attrObj = new RadiusAttrObj(userAttr, null, null);
                removeAttrObjList.add(attrObj);
                continue;
            }

            String op = attr.get(INbiRequest.NbiRequestKey.OPER);
            // The operator is trimmed and must be one or two characters long: ":=" passes, ">=="
            // is rejected before any parsing.
            if (op == null || (op = op.trim()).isEmpty() || op.length() > 2) {
                throw new CyberixException(ErrorCode.INCORRECT_RADIUS_OPERATOR, new Object[]{ErrorCode.INCORRECT_RADIUS_OPERATOR
                        .getMsg(request.getParam(INbiRequest.NbiRequestKey.LOCALE), new Object[]{op})});
            }

            RadiusOper radiusOper = RadiusOper.parseRadiusOper(op.trim());

            // The operator is restricted only when the attribute is a check or reply attribute
            // that declares a non-empty operator list; otherwise any operator that parses is
            // accepted.
            if ((userAttr.isCheck() || userAttr.isReply()) && userAttr.getOperators() != null
                    && !userAttr.getOperators().isEmpty() && !userAttr.getOperators().contains(radiusOper)) {
                throw new CyberixException(ErrorCode.NO_SUCH_RADIUS_OPERATOR_FOR_ATTRIBUTE,
                        new Object[]{ErrorCode.NO_SUCH_RADIUS_OPERATOR_FOR_ATTRIBUTE.getMsg(request.getParam(INbiRequest.NbiRequestKey.LOCALE),
                                new Object[]{userAttr.getName(), radiusOper.getOp()})});
            }

            String value = attr.get(INbiRequest.NbiRequestKey.VALUE);
            // String.matches needs the whole value to fit the attribute's regex; when the
            // attribute has no regex, any non-null value passes. The error includes the
            // attribute's value help text.
            if (value == null || (userAttr.getRegex() != null && !value.matches(userAttr.getRegex()))) {
                throw CyberixException.localized(ErrorCode.INCORRECT_RADIUS_ATTRIBUTE_VALUE, attrName, userAttr.getValueHelp());
            }
            // Switches on the trimmed request name, not on userAttr.getName(), so normalization
            // happens only when the request spells the name exactly. For example
            // "00:11:22:33:44:55" becomes "00-11-22-33-44-55". "yes" for Deactivated becomes
            // "false". An unknown zone ID such as "Mars/Base" becomes "Europe/Moscow" instead of
            // being rejected.
            switch (attrName) {
                case "Calling-Station-Id":
                    value = value.replaceAll(":", "-");
                    break;
                case "Cyberix-User-Deactivated":
                    value = value.equalsIgnoreCase("true") ? "true" : "false";
                    break;
                case "Cyberix-User-Timezone":
                    if (!Arrays.asList(TimeZone.getAvailableIDs()).contains(value)) {
                        value = "Europe/Moscow";
                    }
                    break;
            }

            RadiusAttrObj attrObj = new RadiusAttrObj(userAttr, op, value);
            // Matching uses the resolved attribute's canonical name; if the password or timezone
            // appears more than once, the last entry is the one checked later.
            if (userAttr.getName().equals("Cleartext-Password")) {
                passAttr = attrObj;
            } else if (userAttr.getName().equals("Cyberix-User-Timezone")) {
                utcAttr = attrObj;
            }

            // An entry equal to one already collected is dropped, unless its operator allows
            // multiple values, in which case the repeat is kept.
            if (attrObjList.contains(attrObj) && !radiusOper.isMultiValueAllowed()) {
                continue;
            }
            attrObjList.add(attrObj);
        }

        // These checks run after the loop, so removal markers never count; the required attribute
        // must have non-empty name, operator and value.
        if (mandatoryPassword && checkAttrToEmpty(passAttr)) {
            throw CyberixException.localized(ErrorCode.NO_MANDATORY_RADIUS_ATTRIBUTE, "Cleartext-Password");
        }
        if (mandatoryUTC && checkAttrToEmpty(utcAttr)) {
            throw CyberixException.localized(ErrorCode.NO_MANDATORY_RADIUS_ATTRIBUTE, "Cyberix-User-Timezone");
        }

        // When removals exist a new ordering is returned, with all removal markers first and then
        // the regular attributes in request order; otherwise the regular list is returned
        // directly.
        if (removeAttrObjList.isEmpty()) {
            return attrObjList;
        }
        removeAttrObjList.addAll(attrObjList);
        return removeAttrObjList;
    }

    /**
     * True when the attribute was never seen or any of its name, operator or value is empty
     * according to Convert.isEmpty.
     */
    private boolean checkAttrToEmpty(RadiusAttrObj attr) {
        return attr == null || Convert.isEmpty(attr.getName()) || Convert.isEmpty(attr.getOp()) || Convert.isEmpty(attr.getValue());
    }

    /**
     * Requires CODE to be 1 to 64 characters of letters, digits, underscore, space, '.' or '-'
     * after trimming. It loads the tariff for that code and request locale, then rejects it with
     * NO_RIGHTS_ON_DOMAIN unless the client role covers the tariff's domain. The request must be
     * non-null; unlike the sibling getters there is no SystemErrorException guard here.
     */
    protected RadiusTariff getTariff(final INbiRequest request) throws CyberixException {
        String tariffCode = request.getStringParam(INbiRequest.NbiRequestKey.CODE);
        if (tariffCode == null || (tariffCode = tariffCode.trim()).isEmpty() || !tariffCode.matches("^[\\w \\.-]{1,64}$")) {
            throw new CyberixException(ErrorCode.ILLEGAL_TARIFF_CODE, new Object[]{ErrorCode.ILLEGAL_TARIFF_CODE
                    .getMsg(request.getParam(INbiRequest.NbiRequestKey.LOCALE), new Object[]{tariffCode})});
        }
        RadiusTariff tariff = tariffStorage.getTariffByCode(tariffCode, request
                .getParam(INbiRequest.NbiRequestKey.LOCALE));
        UserDetails role = request.getParam(INbiRequest.NbiRequestKey.CLIENT_ROLE);
        if (!DomainUtils.containsExistSubDomain(tariff.getDomain(), role, true)) {
            throw new CyberixException(ErrorCode.NO_RIGHTS_ON_DOMAIN, new Object[]{ErrorCode.NO_RIGHTS_ON_DOMAIN
                    .getMsg(request.getParam(INbiRequest.NbiRequestKey.LOCALE), new Object[]{tariff.getDomain(), role.getDomains()})});
        }

        return tariff;
    }

    /**
     * Optional variant: a missing or blank CODE returns null instead of throwing, and any other
     * value goes through the shared validation below.
     */
    protected RadiusTariff getTariffOrNull(final INbiRequest request) throws CyberixException {
        if (request == null) {
            throw new SystemErrorException("No request params!");
        }
        String tariffCode = request.getStringParam(INbiRequest.NbiRequestKey.CODE);
        if (tariffCode == null || (tariffCode = tariffCode.trim()).isEmpty()) {
            return null;
        }
        return getTariffOrNull(tariffCode, request);
    }

    /**
     * The code comes from the caller, so a code taken from another source gets the same trimming,
     * pattern and domain-rights checks as getTariff. A blank code returns null.
     */
    protected RadiusTariff getTariffOrNull(String tariffCode, final INbiRequest request) throws CyberixException {
        if (request == null) {
            throw new SystemErrorException("No request params!");
        }
        if (tariffCode == null || (tariffCode = tariffCode.trim()).isEmpty()) {
            return null;
        }
        if (!tariffCode.matches("^[\\w \\.-]{1,64}$")) {
            throw new CyberixException(ErrorCode.ILLEGAL_TARIFF_CODE, new Object[]{ErrorCode.ILLEGAL_TARIFF_CODE
                    .getMsg(request.getParam(INbiRequest.NbiRequestKey.LOCALE), new Object[]{tariffCode})});
        }
        RadiusTariff tariff = tariffStorage.getTariffByCode(tariffCode, request
                .getParam(INbiRequest.NbiRequestKey.LOCALE));
        UserDetails role = request.getParam(INbiRequest.NbiRequestKey.CLIENT_ROLE);
        if (!DomainUtils.containsExistSubDomain(tariff.getDomain(), role, true)) {
            throw new CyberixException(ErrorCode.NO_RIGHTS_ON_DOMAIN, new Object[]{ErrorCode.NO_RIGHTS_ON_DOMAIN
                    .getMsg(request.getParam(INbiRequest.NbiRequestKey.LOCALE), new Object[]{tariff.getDomain(), role.getDomains()})});
        }

        return tariff;
    }

    /**
     * Returns only a response when the USER object, its name or its domain is missing, or when the
     * domain check fails. Otherwise it returns a pair of a new RadiusUser and a flag that is true
     * when radiusStorage.containsName gives a non-null result, which callers read as the user
     * already existing.
     */
    protected ErrorCodeWith<CyberixPair<RadiusUser, Boolean>> getUser(final INbiRequest request) throws CyberixException {
        UserDetails role = request.getParam(INbiRequest.NbiRequestKey.CLIENT_ROLE);
        NbiNameDomain user = request.getParam(INbiRequest.NbiRequestKey.USER);
        if (user == null) {
            return new ErrorCodeWith<>(NbiResponse.localized(ErrorCode.INCORRECT_USER, ""));
        }
        String userName = user.getName();
        String userDomain = user.getDomain();
        if (userName == null || userName.trim().isEmpty()) {
            return new ErrorCodeWith<>(NbiResponse.localized(ErrorCode.INCORRECT_USERNAME, ""));
        }
        if (userDomain == null || userDomain.trim().isEmpty()) {
            return new ErrorCodeWith<>(NbiResponse.localized(ErrorCode.INCORRECT_DOMAIN, ""));
        }

        DomainR check = DomainUtils.checkDomainR(userDomain, role, false, true);
        // Any code other than SUCCESS stops here, and the checker's own response is passed back
        // unchanged.
        if (check.getResponse().getCode() != ErrorCode.SUCCESS.getCode()) {
            return new ErrorCodeWith<>(check.getResponse());
        }

        RadiusUser result = new RadiusUser(userName, userDomain);

        return new ErrorCodeWith<>(new CyberixPair<>(result, radiusStorage.containsName(userName, userDomain, result) != null));
    }

    /**
     * A certificate is requested only when TLS_CRT_DATA is present with a period of at least 1. A
     * period of 0 or less returns null without checking other fields, and a period above 3650
     * throws. In range, the optional email domain and country are validated and the same object is
     * returned.
     */
    protected TlsCrtData getCreateTlsOrNull(INbiRequest request) throws CyberixException {
        if (request == null) {
            throw new SystemErrorException("No request params!");
        }

        TlsCrtData data = request.getParam(INbiRequest.NbiRequestKey.TLS_CRT_DATA,
                ErrorCode.INCORRECT_TLS_CRT_DATA_VALUE, TlsCrtData.class, "tlsCrtData", false);

        if (data == null) {
            return null;
        }

        if (data.getPeriod() < 1) {
            return null;
        } else if (data.getPeriod() > 3650) {
            throw new CyberixException(ErrorCode.INCORRECT_TLS_CRT_DATA_VALUE, new Object[]{ErrorCode.INCORRECT_TLS_CRT_DATA_VALUE
                    .getMsg(request.getParam(INbiRequest.NbiRequestKey.LOCALE), new Object[]{"Period"})});
        } else {
            String domain = data.getEmailDomain();
            // Dot-separated labels of letters, digits, '-' and '_' (up to 63 chars each, not starting
            // with '-' or '_', no "--" or "__"), at most 235 chars in total
            if (domain != null && !domain.isEmpty() &&
                    !domain.matches("(?=^.{1,235}$)(^((?!-|_|.*(__|--).*)[a-zA-Z0-9_\\-]{1,63}\\.)*((?!-|_|.*(__|--).*)[a-zA-Z0-9_\\-]{1,63})$)")) {
                throw new CyberixException(ErrorCode.INCORRECT_TLS_CRT_DATA_VALUE, new Object[]{ErrorCode.INCORRECT_TLS_CRT_DATA_VALUE
                        .getMsg(request.getParam(INbiRequest.NbiRequestKey.LOCALE), new Object[]{"Domain"})});
            }

            // A blank country is allowed; otherwise it must be exactly two uppercase Latin
            // letters, so "RU" passes while "ru" or "RUS" are rejected.
            String country = data.getCountry();
            if (!StringUtils.isBlank(country) && !country.matches("[A-Z]{2}")) {
                throw new CyberixException(ErrorCode.INCORRECT_TLS_CRT_DATA_VALUE, new Object[]{ErrorCode.INCORRECT_TLS_CRT_DATA_VALUE
                        .getMsg(request.getParam(INbiRequest.NbiRequestKey.LOCALE), new Object[]{"Country"})});
            }
        }
        return data;
    }

    /**
     * Same period rule as getCreateTlsOrNull. Each optional field is checked only when not blank,
     * in this order: email, country, state, location, organization, organization unit. The first
     * failing field throws INCORRECT_TLS_CRT_DATA_VALUE naming that field.
     */
    protected CertificateSubjectInfo getCertSubjectInfoOrNull(INbiRequest request) throws CyberixException {
        if (request == null) {
            throw new SystemErrorException("No request params!");
        }

        CertificateSubjectInfo subjInfo = request.getParam(INbiRequest.NbiRequestKey.CRT_SUBJ_INFO,
                ErrorCode.INCORRECT_TLS_CRT_DATA_VALUE, CertificateSubjectInfo.class, "certificateSubjectInfo", false);
        if (subjInfo == null) {
            return null;
        }

        if (subjInfo.getPeriod() < 1) {
            return null;
        } else if (subjInfo.getPeriod() > 3650) {
            throw new CyberixException(ErrorCode.INCORRECT_TLS_CRT_DATA_VALUE, new Object[]{ErrorCode.INCORRECT_TLS_CRT_DATA_VALUE
                    .getMsg(request.getParam(INbiRequest.NbiRequestKey.LOCALE), new Object[]{"Period"})});
        } else {
            String email = subjInfo.getEmail();
            if (!StringUtils.isBlank(email) && (!EMAIL_PATTERN.matcher(email).matches() ||
                    email.length() > 255 || startsOrEndsWithRestricted(email))) {
                throw new CyberixException(ErrorCode.INCORRECT_TLS_CRT_DATA_VALUE, new Object[]{ErrorCode.INCORRECT_TLS_CRT_DATA_VALUE
                        .getMsg(request.getParam(INbiRequest.NbiRequestKey.LOCALE), new Object[]{"Email"})});
            }

            String country = subjInfo.getCountry();
            // Country must be two uppercase letters, as in getCreateTlsOrNull, with the shared
            // restricted-character and edge checks applied as well.
            if (!StringUtils.isBlank(country) && (!country.matches("[A-Z]{2}") || RESTRICTED_CHARS.matcher(country).find()
                    || startsOrEndsWithRestricted(country))) {
                throw new CyberixException(ErrorCode.INCORRECT_TLS_CRT_DATA_VALUE, new Object[]{ErrorCode.INCORRECT_TLS_CRT_DATA_VALUE
                        .getMsg(request.getParam(INbiRequest.NbiRequestKey.LOCALE), new Object[]{"Country"})});
            }

            String state = subjInfo.getState();
            // State, location and organization share one rule: only ASCII word characters, spaces,
            // dots and hyphens, none of RESTRICTED_CHARS, and no '_' or '-' at either end, so "New
            // York" passes and "-York" fails.
            if (!StringUtils.isBlank(state) && (!ONLY_LATIN_PATTERN_WITH_SPACES.matcher(state).matches()
                    || RESTRICTED_CHARS.matcher(state).find() || startsOrEndsWithRestricted(state))) {
                throw new CyberixException(ErrorCode.INCORRECT_TLS_CRT_DATA_VALUE, new Object[]{ErrorCode.INCORRECT_TLS_CRT_DATA_VALUE
                        .getMsg(request.getParam(INbiRequest.NbiRequestKey.LOCALE), new Object[]{"State"})});
            }

            String location = subjInfo.getLocation();
            if (!StringUtils.isBlank(location) && (!ONLY_LATIN_PATTERN_WITH_SPACES.matcher(location).matches()
                    || RESTRICTED_CHARS.matcher(location).find() || startsOrEndsWithRestricted(location))) {
                throw new CyberixException(ErrorCode.INCORRECT_TLS_CRT_DATA_VALUE, new Object[]{ErrorCode.INCORRECT_TLS_CRT_DATA_VALUE
                        .getMsg(request.getParam(INbiRequest.NbiRequestKey.LOCALE), new Object[]{"Location"})});
            }

            String organization = subjInfo.getOrganization();
            if (!StringUtils.isBlank(organization) && (!ONLY_LATIN_PATTERN_WITH_SPACES.matcher(organization).matches()
                    || RESTRICTED_CHARS.matcher(organization).find() || startsOrEndsWithRestricted(organization))) {
                throw new CyberixException(ErrorCode.INCORRECT_TLS_CRT_DATA_VALUE, new Object[]{ErrorCode.INCORRECT_TLS_CRT_DATA_VALUE
                        .getMsg(request.getParam(INbiRequest.NbiRequestKey.LOCALE), new Object[]{"Organization"})});
            }

            String organizationUnit = subjInfo.getOrganizationUnit();
            // The organization unit alone may also contain Cyrillic letters; the
            // restricted-character and edge rules still apply.
            if (!StringUtils.isBlank(organizationUnit) && (!ONLY_LATIN_AND_RUSSIAN_PATTERN_WITH_SPACES
                    .matcher(organizationUnit).matches() || RESTRICTED_CHARS.matcher(organizationUnit).find()
                    || startsOrEndsWithRestricted(organizationUnit))) {
                throw new CyberixException(ErrorCode.INCORRECT_TLS_CRT_DATA_VALUE, new Object[]{ErrorCode.INCORRECT_TLS_CRT_DATA_VALUE
                        .getMsg(request.getParam(INbiRequest.NbiRequestKey.LOCALE), new Object[]{"OrganizationUnit"})});
            }
        }
        return subjInfo;
    }

    /**
     * True when the text starts or ends with "_" or "-": "Sales-" gives true, "Sales-Dept" gives
     * false. The text must be non-null; every caller tests isBlank first.
     */
    private boolean startsOrEndsWithRestricted(String text) {
        return Arrays.stream(RESTRICTED_CHARS_ARRAY).anyMatch(s -> text.startsWith(s) || text.endsWith(s));
    }

    /**
     * Reads CERT_VALIDITY_PERIOD as an Integer and accepts 1 to 3650 inclusive; values outside
     * that range throw INCORRECT_CERT_PERIOD quoting the value.
     */
    protected Integer getCertValidityPeriod(INbiRequest request) throws CyberixException {
        if (request == null) {
            throw new SystemErrorException("No request params!");
        }
        Integer period = request.getParam(INbiRequest.NbiRequestKey.CERT_VALIDITY_PERIOD,
                ErrorCode.INCORRECT_CERT_PERIOD, Integer.class, "validityPeriod", true);
        if (period < 1 || period > 3650) {
            throw new CyberixException(ErrorCode.INCORRECT_CERT_PERIOD, new Object[]{ErrorCode.INCORRECT_CERT_PERIOD
                    .getMsg(request.getParam(INbiRequest.NbiRequestKey.LOCALE), new Object[]{period})});
        }
        return period;
    }

    /**
     * Builds the paging and sort clause. count must be at least 0. page is 1-based and is passed
     * on as page - 1. Only a case-insensitive "DESC" gives descending order; anything else,
     * including null, gives ascending. For example orderBy "Domain", page 2, count 50 produces
     * ("reverse(domain)", ASC, 50, 1).
     */
    protected OrderLimitCause getOrderLimitCause(final INbiRequest request, final List<String> attributes, final String defaultField)
            throws CyberixException {

        Integer count = request.getParam(INbiRequest.NbiRequestKey.COUNT, ErrorCode.INCORRECT_COUNT_VALUE,
                Integer.class, "count", true);
        if (count < 0) {
            throw new CyberixException(ErrorCode.INCORRECT_COUNT_VALUE, new Object[]{ErrorCode.INCORRECT_COUNT_VALUE
                    .getMsg(request.getParam(INbiRequest.NbiRequestKey.LOCALE), new Object[]{""})});
        }

        Integer page = request.getParam(INbiRequest.NbiRequestKey.PAGE, ErrorCode.INCORRECT_PAGE_VALUE,
                Integer.class, "page", true);
        if (page < 1) {
            throw new CyberixException(ErrorCode.INCORRECT_PAGE_VALUE, new Object[]{ErrorCode.INCORRECT_PAGE_VALUE
                    .getMsg(request.getParam(INbiRequest.NbiRequestKey.LOCALE), new Object[]{""})});
        }

        String orderType = request.getStringParam(INbiRequest.NbiRequestKey.ORDER_TYPE);
        OrderLimitCause.OrderType order;

        if (orderType != null && orderType.equalsIgnoreCase("DESC")) {
            order = OrderLimitCause.OrderType.DESC;
        } else {
            order = OrderLimitCause.OrderType.ASC;
        }

        String orderBy = request.getStringParam(INbiRequest.NbiRequestKey.ORDER_BY);
        OrderLimitCause orderLimitCause = null;

        // A missing or blank ORDER_BY falls back to defaultField, which then goes through the same
        // alias mapping and checks as a request value.
        if (orderBy == null || (orderBy = orderBy.trim()).isEmpty()) {
            orderBy = defaultField;
        }
        // Public names are mapped to storage columns here, before the allow-list check:
        // "tariffCode" becomes groupname and "domain" becomes the reverse(domain) expression.
        if (orderBy.equalsIgnoreCase("tariffCode")) {
            orderBy = SORT_TARIFF;
        } else if (orderBy.equalsIgnoreCase("domain")) {
            orderBy = SORT_DOMAIN;
        }

        // A known column is lowercased before use, so "UserName" sorts by "username".
        if (orderBy.equalsIgnoreCase(SORT_USERNAME) || orderBy.equalsIgnoreCase(SORT_DOMAIN)
                || orderBy.equalsIgnoreCase(SORT_TARIFF) || orderBy.equalsIgnoreCase("nasname")
                || orderBy.equalsIgnoreCase("shortname") || orderBy.equalsIgnoreCase("description")
                || orderBy.equalsIgnoreCase("username") || orderBy.equalsIgnoreCase("groupname")) {
            orderLimitCause = new OrderLimitCause(orderBy.toLowerCase(), order, count, page - 1);
        } else {
            // Any other name is accepted only when it matches one of the supplied attribute names,
            // ignoring case. The first match sets the "attribute" sort column and keeps the list's
            // spelling of the name. With a null list or no match, INCORRECT_ORDER_BY_VALUE is
            // thrown.
            if (attributes != null) {
                for (String attributeName : attributes) {
                    if (orderBy.equalsIgnoreCase(attributeName)) {
                        orderLimitCause = new OrderLimitCause("attribute", order, count, page - 1);
                        orderLimitCause.setAttribute(attributeName);
                        break;
                    }
                }
            }
            if (orderLimitCause == null) {
                throw new CyberixException(ErrorCode.INCORRECT_ORDER_BY_VALUE, new Object[]{ErrorCode.INCORRECT_ORDER_BY_VALUE
                        .getMsg(request.getParam(INbiRequest.NbiRequestKey.LOCALE), new Object[]{""})});
            }
        }

        return orderLimitCause;
    }

    /**
     * Reads ATTR_LIST as a string array, trims each entry and drops null or blank ones: [" a ",
     * "", null] gives ["a"]. Null is returned both when the parameter is absent and when nothing
     * remains, so callers see a single "no attributes" case.
     */
    protected List<String> extractAttributes(final INbiRequest request) {
        String[] attributes = request.getParam(INbiRequest.NbiRequestKey.ATTR_LIST);
        if (attributes == null) {
            return null;
        }

        List<String> result = new ArrayList<>();
        for (String attribute : attributes) {
            if (attribute == null || (attribute = attribute.trim()).isEmpty()) {
                continue;
            }
            result.add(attribute);
        }
        return result.isEmpty() ? null : result;
    }

    /**
     * Walks the domain from its rightmost label to the leftmost, resolving each label under the
     * previous one's ID, starting from the root (0). The users_limit property is read with -1 as
     * the fallback; a missing or unparseable limit skips that level, and a limit of 0 forbids any
     * new user. At each limited level, if existing users plus newUsersCount exceed the limit,
     * DOMAIN_USERS_LIMIT_EXCEED is thrown for the first such level. An empty domain skips all
     * checks.
     */
    protected void checkUsersLimit(final String domain, final int newUsersCount) throws CyberixException {
        int nextDotPos = domain.length();
        int startPos;
        String curLabel;
        String fullName;
        Domain curDomain;
        int parentDomainId = 0;//Root domain
        int usersLimit;
        long usersInDomain;

        while (nextDotPos > 0) {
            //Looking for the first dot to the left from the current position:
            startPos = domain.lastIndexOf('.', nextDotPos - 1) + 1;

            curLabel = domain.substring(startPos, nextDotPos);
            fullName = domain.substring(startPos);

            curDomain = domainStorage.checkDomainByParentID(curLabel, parentDomainId);
            usersLimit = Convert.getInt(domainStorage.getDomainParam(curDomain,
                    DomainProperty.users_limit.name(), false), -1);

            if (usersLimit >= 0) {
                // Counts users as superuser so the caller's own rights do not shrink the count,
                // passing the suffix with a leading dot as the user's domain.
                usersInDomain = radiusStorage
                        .getRadiusUsersCount(new RadiusUser(null, ("." + fullName)),
                                null, false, UserDetails.SUPERUSER);
                if (usersInDomain + newUsersCount > usersLimit) {
                    throw CyberixException.localized(ErrorCode.DOMAIN_USERS_LIMIT_EXCEED, usersLimit, fullName);
                }
            }
            // Moving left past the dot and carrying the found domain's ID makes the next lookup
            // find the child label under its actual parent, not any same-named domain elsewhere.
            nextDotPos = startPos - 1;
            parentDomainId = curDomain.getId();
        }
    }

    /**
     * Adds six Operator-* attributes with operator OP2, filled from the certificate subject
     * fields. Blank or null field values are added as they are. Each is appended only if the
     * collection does not already contain an equal object, so entries already present take
     * precedence.
     */
    protected void fillUserTlsAttrs(CertificateSubjectInfo certificateSubjectInfo, Collection<RadiusAttrObj> attrObjList) {
        List<RadiusAttrObj> certSubjAttrs = new ArrayList<>();
        certSubjAttrs.add(new RadiusAttrObj(RadiusAttr.getRadiusAttr("Operator-Organization"),
                RadiusOper.OP2.getOp(), certificateSubjectInfo.getOrganization()));
        certSubjAttrs.add(new RadiusAttrObj(RadiusAttr.getRadiusAttr("Operator-Division"),
                RadiusOper.OP2.getOp(), certificateSubjectInfo.getOrganizationUnit()));
        certSubjAttrs.add(new RadiusAttrObj(RadiusAttr.getRadiusAttr("Operator-Email"),
                RadiusOper.OP2.getOp(), certificateSubjectInfo.getEmail()));
        certSubjAttrs.add(new RadiusAttrObj(RadiusAttr.getRadiusAttr("Operator-Country"),
                RadiusOper.OP2.getOp(), certificateSubjectInfo.getCountry()));
        certSubjAttrs.add(new RadiusAttrObj(RadiusAttr.getRadiusAttr("Operator-State"),
                RadiusOper.OP2.getOp(), certificateSubjectInfo.getState()));
        certSubjAttrs.add(new RadiusAttrObj(RadiusAttr.getRadiusAttr("Operator-Location"),
                RadiusOper.OP2.getOp(), certificateSubjectInfo.getLocation()));

        certSubjAttrs.stream()
                .filter(attrObj -> !attrObjList.contains(attrObj))
                .forEach(attrObjList::add);
    }

    /**
     * Encryption-Type is always removed from the map, even when an error is returned later.
     * Without hashType the default password type is used; an unknown type name yields
     * UNSUPPORTED_ENCRYPTION_TYPE, and the category rule applies only when both hashType and
     * category are given. password must be non-null, because its value is hashed before anything
     * else in the map changes.
     */
    protected Result<String, NbiResponse> addHashPasswordAttr(Map<String, RadiusAttrObj> newAttrMap, RadiusAttrObj password,
                                                              RadiusAttrObj hashType, RadiusAttrObj category) {
        PasswordType passwordType = PasswordType.getDefault();
        newAttrMap.remove("Encryption-Type");

        if (hashType != null) {
            String hashTypeStr = hashType.getValue();
            Optional<PasswordType> passwordTypeOptional = PasswordType.findByName(hashTypeStr);
            if (passwordTypeOptional.isEmpty()) {
                return new Result.Err<>(NbiResponse.localized(ErrorCode.UNSUPPORTED_ENCRYPTION_TYPE, hashTypeStr));
            }
            passwordType = passwordTypeOptional.get();
        }

        if (category != null && hashType != null) {
            Result<String, NbiResponse> result = checkEncryptionAllowed(hashType, category);
            if (result.isErr()) {
                return result;
            }
        }
        final Result<String, NbiResponse> hashedPassword =
                passwordType.getHashFunction().apply(password.getValue());
        if (hashedPassword.isErr()) {
            return hashedPassword;
        }

        // All password attributes are removed first, including the chosen one, so the map ends up
        // holding exactly one password form. For example, a stored Cleartext-Password is dropped
        // when a hashed type is chosen.
        for (PasswordType type : PasswordType.values()) {
            newAttrMap.remove(type.getRadiusAttribute());
        }
        newAttrMap.put(passwordType.getRadiusAttribute(),
                new RadiusAttrObj(RadiusAttr.getRadiusAttr(passwordType.getRadiusAttribute()),
                        RadiusOper.OP2.getOp(), hashedPassword.unwrap()));

        return new Result.Ok<>("ok");
    }

    /**
     * Keeps only the ClearText password attribute and drops every other password type's entry from
     * the map.
     */
    protected void removeUnsupportedPasswordsFromNewAttrs(Map<String, RadiusAttrObj> newAttrMap) {
        for (PasswordType passwordType : PasswordType.values()) {
            if (!passwordType.getRadiusAttribute().equals(PasswordType.ClearText.getRadiusAttribute())) {
                newAttrMap.remove(passwordType.getRadiusAttribute());
            }
        }
    }

    /**
     * Returns an error only when the requested type is not ClearText and the user category is not
     * in ENCRYPT_PASSWORD_ALLOWED. Because of short-circuiting, ClearText passes without the
     * category value ever being parsed.
     */
    protected Result<String, NbiResponse> checkEncryptionAllowed(@NotNull RadiusAttrObj encryptionType,
                                                                 @NotNull RadiusAttrObj category) {
        if (!PasswordType.ClearText.name().equals(encryptionType.getValue())
                && !UserCategory.ENCRYPT_PASSWORD_ALLOWED.contains(UserCategory.valueOf(category.getValue()))) {
            return new Result.Err<>(NbiResponse.localized(
                    ErrorCode.ENCRYPTION_NOT_ALLOWED_FOR_THIS_CATEGORY, category.getValue()));
        }
        return new Result.Ok<>("ok");
    }

    /**
     * Spring calls these setters during injection; the fields they set are protected so that
     * subclasses use the storages directly.
     */
    @Autowired
    public void setTariffStorage(TariffStorage tariffStorage) {
        this.tariffStorage = tariffStorage;
    }

    @Autowired
    public void setRadiusStorage(RadiusStorage radiusStorage) {
        this.radiusStorage = radiusStorage;
    }

    @Autowired
    public void setDomainStorage(DomainStorage domainStorage) {
        this.domainStorage = domainStorage;
    }

    @Autowired
    public void setAuthServiceStorage(AuthServiceStorage authServiceStorage) {
        this.authServiceStorage = authServiceStorage;
    }

    @Autowired
    public void setServiceStorageMySql(ServiceStorageMySql serviceStorageMySql) {
        this.serviceStorageMySql = serviceStorageMySql;
    }

    /**
     * The qualifier picks the bean named "pcrfMacsStorage" when several MacsStorage beans exist.
     */
    @Autowired
    @Qualifier(value = "pcrfMacsStorage")
    public void setMacsStorage(MacsStorage macsStorage) {
        this.macsStorage = macsStorage;
    }
}
