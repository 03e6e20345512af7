package org.cyberix.radius.nbi.commander.user;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.RadiusAttr;
import org.cyberix.radius.nbi.object.RadiusAttrObj;
import org.cyberix.radius.nbi.object.RadiusOper;
import org.cyberix.radius.nbi.object.RadiusUser;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.tls.CertificateSubjectInfo;
import org.cyberix.radius.nbi.service.NbiCons;
import org.cyberix.radius.nbi.service.tls.TlsCertManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Issues the TLS client certificate of a RADIUS user (CreateUserTLSCertificateV2): USER_NAME of
 * DOMAIN, NEW_DOMAIN the domain of the certificate's name (the user's own when empty), the
 * PASSWORD of the PKCS#12 file and CERT_VALIDITY_PERIOD in days. The subject comes from radstat.
 */
@Component
@Lazy
public class GenerateUserTLSCertificateCommanderV2 extends ModifyRadiusUserCommander<NbiResponse> {

    @Autowired
    private TlsCertManager tlsCertManager;

    @Override
    public NbiResponse handle(INbiRequest request) throws CyberixException {
        Integer period = getCertValidityPeriod(request);
        return create(request, period, null);
    }

    /** Checks the request and issues the certificate; without a subject the radstat one is taken. */
    NbiResponse create(INbiRequest request, int period, CertificateSubjectInfo subject) throws CyberixException {
        String username = getUsername(request);
        String domain = UserCommands.checked(getDomain(request, true));
        String newDomain = request.getStringParam(INbiRequest.NbiRequestKey.NEW_DOMAIN);
        newDomain = newDomain == null || newDomain.isEmpty() ? domain : UserCommands.checked(getNewDomain(request));
        String password = request.getStringParam(INbiRequest.NbiRequestKey.PASSWORD);
        if (password == null || password.isEmpty()) {
            return NbiResponse.localized(ErrorCode.INCORRECT_REQUEST_PARAM, "password");
        }
        RadiusUser user = UserCommands.existing(radiusStorage, username, domain);
        issue(user, newDomain, password, period, subject != null ? subject : radiusStorage.getCertSubjInfo(username, domain));
        return new NbiResponse();
    }

    /** Issues the certificate of the user and keeps its serial number as TLS-Client-Cert-Serial. */
    void issue(RadiusUser user, String nameDomain, String password, int period, CertificateSubjectInfo subject)
            throws CyberixException {
        String serial = tlsCertManager.createCertificate(user.getName(), user.getDomain(), nameDomain, password, period, subject);
        radiusStorage.updateAttribute(user, new RadiusAttrObj(RadiusAttr.getRadiusAttr(NbiCons.RAD_ATTR_TLS_CERT_SERIAL),
                RadiusOper.OP1.getOp(), serial));
    }
}
