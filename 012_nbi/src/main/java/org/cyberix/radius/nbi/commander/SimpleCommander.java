/*
 * Shared base for operation handlers. It supplies getMandatoryDomain, which reads the DOMAIN
 * parameter and checks it against the caller's role through DomainUtils.
 */
package org.cyberix.radius.nbi.commander;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCodeWith;
import org.cyberix.radius.nbi.object.domain.DomainR;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.IResponse;
import org.cyberix.radius.nbi.tools.DomainUtils;

/**
 * Base of the commanders.
 */
public abstract class SimpleCommander<T extends IResponse> implements ICommander<T> {

    /** The DOMAIN parameter, checked for format, the caller's rights and (checkExist) existence. */
    protected ErrorCodeWith<String> getMandatoryDomain(INbiRequest request, boolean checkExist) throws CyberixException {
        // A missing DOMAIN gives null here; the result of the check decides whether that is an
        // error.
        String domain = request.getStringParam(INbiRequest.NbiRequestKey.DOMAIN, null);
        UserDetails role = request.getParam(INbiRequest.NbiRequestKey.CLIENT_ROLE);
        // The role is the UserDetails placed there by authentication, so the check limits the
        // caller to its own domains.
        DomainR check = DomainUtils.checkDomainR(domain, role, false, checkExist);
        // The check result travels with the domain instead of being thrown, so the caller must
        // inspect the code before using the domain.
        return new ErrorCodeWith<>(domain, check.getResponse());
    }
}
