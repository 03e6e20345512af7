/*
 * Creates a batch of RADIUS users with random names and passwords and returns each user with its
 * password. It first validates every numeric parameter through number and checks that the domain
 * can take count more users. It then merges the request attributes with the subject's TLS
 * attributes into a name-keyed map for radiusStorage.generateRadiusUsers. For each generated name
 * and password pair it issues a client certificate through GenerateUserTLSCertificateCommanderV2
 * when a subject was given, and that generated password also protects the PKCS#12 file.
 */
package org.cyberix.radius.nbi.commander.user;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.RadiusAttrObj;
import org.cyberix.radius.nbi.object.RadiusUser;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.NbiCodeRadiusUserGItemResponse;
import org.cyberix.radius.nbi.object.response.NbiRadiusUserGItem;
import org.cyberix.radius.nbi.object.tariff.RadiusTariff;
import org.cyberix.radius.nbi.object.tls.CertificateSubjectInfo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Generates RADIUS users with random names and passwords (GenerateRadiusUserV2 and
 * GenerateRadiusUserNewV2): USER_NAME_COUNT users of DOMAIN, names of USER_NAME_LENGTH lower-case
 * letters and digits, passwords of PASSWORD_LENGTH letters and digits (digits only with
 * PASSWORD_DIGIT), the tariff CODE, the attributes and, with CRT_SUBJ_INFO, a certificate each.
 * The domain's users_limit is enforced.
 */
@Component
@Lazy
public class GenerateRadiusUserCommanderV2 extends ModifyRadiusUserCommander<NbiCodeRadiusUserGItemResponse> {
    private static final char[] NAME_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789".toCharArray();
    /**
     * Compared with NAME_CHARS, this alphabet leaves out l, o, I, O, 0 and 1, and it adds
     * upper-case letters.
     */
    private static final char[] PASSWORD_CHARS = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789".toCharArray();
    private static final char[] DIGITS = "0123456789".toCharArray();
    /**
     * Upper bound for USER_NAME_COUNT in one request. Further down, names are limited to 64
     * characters and passwords to 128.
     */
    private static final int MAX_COUNT = 10000;

    @Autowired
    private GenerateUserTLSCertificateCommanderV2 certificates;

    @Override
    public NbiCodeRadiusUserGItemResponse handle(INbiRequest request) throws CyberixException {
        int count = number(request, NbiRequestKey.USER_NAME_COUNT, ErrorCode.INCORRECT_COUNT_VALUE, "count", MAX_COUNT);
        String domain = UserCommands.checked(getDomain(request, true));
        int nameLength = number(request, NbiRequestKey.USER_NAME_LENGTH, ErrorCode.INCORRECT_REQUEST_PARAM, "nameLength", 64);
        int passwordLength = number(request, NbiRequestKey.PASSWORD_LENGTH, ErrorCode.INCORRECT_REQUEST_PARAM,
                "passwordLength", 128);
        Boolean passwordDigit = request.getParam(NbiRequestKey.PASSWORD_DIGIT, ErrorCode.INCORRECT_REQUEST_PARAM,
                Boolean.class, "passwordDigit", false);
        RadiusTariff tariff = getTariffOrNull(request);
        CertificateSubjectInfo subject = getCertSubjectInfoOrNull(request);
        List<RadiusAttrObj> attrs = getAttributes(request, false, true, false, false, false);
        // The limit check runs before anything is generated, using the requested count.
        checkUsersLimit(domain, count);

        List<RadiusAttrObj> all = new ArrayList<>(attrs);
        if (subject != null) {
            fillUserTlsAttrs(subject, all);
        }
        // Keying by attribute name keeps the order of first insertion. A later attribute with the
        // same name replaces the value of the earlier one, so a TLS attribute added by
        // fillUserTlsAttrs overrides a request attribute of that name.
        Map<String, RadiusAttrObj> params = new LinkedHashMap<>();
        all.forEach(attr -> params.put(attr.getName(), attr));
        // Each returned array holds the generated name at index 0 and its plain password at index
        // 1. When passwordDigit is true, passwords use DIGITS only.
        List<String[]> users = radiusStorage.generateRadiusUsers(count, nameLength, passwordLength, NAME_CHARS,
                Boolean.TRUE.equals(passwordDigit) ? DIGITS : PASSWORD_CHARS, domain, tariff, 1, params);

        List<NbiRadiusUserGItem> items = new ArrayList<>();
        for (String[] user : users) {
            if (subject != null) {
                // Certificates are issued one by one after generateRadiusUsers has returned. An
                // exception thrown here ends handle before the response is built, and this method
                // does no rollback.
                certificates.issue(new RadiusUser(user[0], domain), domain, user[1], subject.getPeriod(), subject);
            }
            items.add(new NbiRadiusUserGItem(user[0], domain, user[1]));
        }
        return new NbiCodeRadiusUserGItemResponse(items.toArray(new NbiRadiusUserGItem[0]));
    }

    /** A mandatory number from 1 to max. */
    private static int number(INbiRequest request, NbiRequestKey key, ErrorCode code, String name, int max)
            throws CyberixException {
        Integer value = request.getParam(key, code, Integer.class, name, true);
        // Example: count 10001 fails with INCORRECT_COUNT_VALUE naming count, while 1 and 10000
        // both pass. A nameLength of 0 or 65 fails with INCORRECT_REQUEST_PARAM naming nameLength.
        if (value < 1 || value > max) {
            throw CyberixException.localized(code, name);
        }
        return value;
    }
}
