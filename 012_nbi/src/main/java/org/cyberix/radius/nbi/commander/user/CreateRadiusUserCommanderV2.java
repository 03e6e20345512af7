/*
 * Creates a RADIUS user in stages, and the order matters. All inputs are resolved and validated
 * first, then the name is checked as unused and the domain's user limit is checked; none of these
 * writes anything. Next the attribute list is built in memory, with TLS attributes, a creation
 * date and the expiry, and the password is hashed. Only then are attributes stored, the tariff
 * link added and, last, a certificate issued with the password as given.
 */
package org.cyberix.radius.nbi.commander.user;

import java.util.List;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.RadiusAttrObj;
import org.cyberix.radius.nbi.object.RadiusGroup;
import org.cyberix.radius.nbi.object.RadiusUser;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiCodeRadiusUserItemSingleResponse;
import org.cyberix.radius.nbi.object.response.NbiNameDomainPriority;
import org.cyberix.radius.nbi.object.response.NbiRadiusUserItem;
import org.cyberix.radius.nbi.object.tariff.RadiusTariff;
import org.cyberix.radius.nbi.object.tls.CertificateSubjectInfo;
import org.cyberix.radius.nbi.service.NbiCons;
import org.cyberix.radius.nbi.storage.RadiusDBConstants.CrudType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Creates a RADIUS user (CreateRadiusUserV2): USER_NAME, DOMAIN, the tariff CODE, the attributes
 * (a password is mandatory) and, with CRT_SUBJ_INFO of a period of 1 day or more, a TLS client
 * certificate whose subject is also kept in radstat. The domain's users_limit is enforced.
 */
@Component
@Lazy
public class CreateRadiusUserCommanderV2 extends ModifyRadiusUserCommander<NbiCodeRadiusUserItemSingleResponse> {

    @Autowired
    private GenerateUserTLSCertificateCommanderV2 certificates;

    @Override
    public NbiCodeRadiusUserItemSingleResponse handle(INbiRequest request) throws CyberixException {
        String username = getUsername(request);
        // The domain is validated before anything else is built.
        String domain = UserCommands.checked(getDomain(request, true));
        RadiusTariff tariff = getTariffOrNull(request);
        CertificateSubjectInfo subject = getCertSubjectInfoOrNull(request);
        List<RadiusAttrObj> attrs = getAttributes(request, true, true, false, false);

        RadiusUser user = new RadiusUser(username, domain);
        // An existing user of the same name and domain aborts the request with an exception,
        // before the limit check or any write.
        if (radiusStorage.containsName(username, domain, user) != null) {
            throw CyberixException.localized(ErrorCode.OBJECT_WITH_NAME_ALREADY_EXISTS, username + "@" + domain);
        }
        // The limit is checked for one additional user before any write, so a full domain leaves
        // storage untouched.
        checkUsersLimit(domain, 1);

        user.getAttrList().addAll(attrs);
        if (subject != null) {
            // TLS attributes join the list only when a certificate subject was supplied.
            fillUserTlsAttrs(subject, user.getAttrList());
        }
        // A creation date supplied among the attributes is kept; one is generated only when
        // absent.
        if (user.getAttr(NbiCons.RAD_ATTR_USER_CREATE_DATE) == null) {
            user.addAttr(getCreateDateAttr(true));
        }
        // Expiry is recomputed after all attributes, including a supplied creation date, are in
        // place.
        user.updateExpiresAttribute();
        // The password is read before hashPassword runs; this value is what certificates.issue
        // receives below.
        String password = user.getAttr(NbiCons.RAD_ATTR_CLEARTEXT_PASSWORD).getValue();
        UserCommands.hashPassword(this, user);
        user.setTariff(tariff);
        // Attributes are written first; the tariff link is added only after the user's attributes
        // exist.
        radiusStorage.setAttributes(user, CrudType.CREATE);
        if (tariff != null) {
            RadiusGroup group = tariff.generateRadiusGroup();
            // The tariff link is stored with priority 1 and mirrored on the object so the response
            // reflects it.
            radiusStorage.addGroupList(user, List.of(new NbiNameDomainPriority(group.getName(), group.getDomain(), 1)));
            user.addUserGroupLink(group.getName(), group.getDomain(), 1);
        }
        if (subject != null) {
            // The certificate is issued last, once the user, its attributes and its link are
            // stored.
            certificates.issue(user, domain, password, subject.getPeriod(), subject);
        }
        return new NbiCodeRadiusUserItemSingleResponse(NbiRadiusUserItem.of(user));
    }
}
