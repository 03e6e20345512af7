/*
 * Builds the GetClientInfo answer from the request parameters only: the caller's UserDetails, its
 * address and locale. There is no storage access.
 */
package org.cyberix.radius.nbi.commander;

import java.util.Locale;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.NbiCodeClientInfo;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The caller as the service sees it (GetClientInfo): login, address, locale, superuser flag and the
 * domains it manages.
 */
@Component
@Lazy
public class GetClientInfoCommander extends SimpleCommander<NbiCodeClientInfo> {

    @Override
    public NbiCodeClientInfo handle(INbiRequest request) throws CyberixException {
        // Set by the authentication step; this code assumes it is present and does not check for
        // null.
        UserDetails role = request.getParam(NbiRequestKey.CLIENT_ROLE);
        Locale locale = request.getParam(NbiRequestKey.LOCALE);
        NbiCodeClientInfo response = new NbiCodeClientInfo();
        response.setName(role.getName());
        // The address is optional and is returned as null when the request has none.
        response.setIp(request.getStringParam(NbiRequestKey.CLIENT_IP, null));
        // The locale is sent in its toString form, for example en_US; a request without one gets
        // null.
        response.setLocale(locale == null ? null : locale.toString());
        // isSuperuser may resolve the root domain name on its first call and then caches the
        // answer in the UserDetails.
        response.setSuperuser(role.isSuperuser());
        response.setDomains(role.getDomains().toArray(new String[0]));
        return response;
    }
}
