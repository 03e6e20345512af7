/*
 * Deletes a domain only after two checks. checkDeletable approves it for the caller and refuses
 * the root. handle then collects the subdomains and objects that use it, and refuses with
 * DOMAIN_HAVE_LINK, listing them, if there are any. DeleteDomainWithDependenciesCommander reuses
 * checkDeletable.
 */
package org.cyberix.radius.nbi.commander.domain;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.domain.DomainR;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Удаляет домен DOMAIN, если ни один объект и ни один поддомен его не использует.
 */
@Component
@Lazy
public class DeleteDomainCommander extends DomainCommander<NbiResponse> {

    @Override
    public NbiResponse handle(INbiRequest request) throws CyberixException {
        DomainR check = checkDeletable(request);
        if (check.getResponse().getCode() != ErrorCode.SUCCESS.getCode()) {
            return check.getResponse();
        }
        String domain = check.getDomain().getFullName();
        List<String> usages = searchDomainSubdomains(domain);
        // addAll changes the list searchDomainSubdomains returned, so that list has to be
        // modifiable.
        usages.addAll(searchDomainUsages(domain));
        if (!usages.isEmpty()) {
            // The found items are joined with ", " into the message, so two items give "a, b".
            return NbiResponse.localized(ErrorCode.DOMAIN_HAVE_LINK, domain, StringUtils.join(usages, ", "));
        }
        getDomainStorage().deleteDomain(domain);
        return new NbiResponse();
    }

    /** The domain exists, the caller owns it, and it is not the root of the tree. */
    protected DomainR checkDeletable(INbiRequest request) {
        String domain = request.getStringParam(NbiRequestKey.DOMAIN, null);
        UserDetails role = request.getParam(NbiRequestKey.CLIENT_ROLE);
        DomainR check = DomainUtils.checkDomainR(domain, role, false, true);
        // A parent id of 0 marks the root, which is refused even when the caller may see it. The
        // domain is read only after the success test.
        if (check.getResponse().getCode() == ErrorCode.SUCCESS.getCode() && check.getDomain().getParentId() == 0) {
            return new DomainR(NbiResponse.localized(ErrorCode.DOMAIN_ROOT));
        }
        // On a failed check the domain may be null, hence the test. Otherwise its full name is set
        // to the requested text, so handle can read it back.
        if (check.getDomain() != null) {
            check.getDomain().setFullName(domain);
        }
        return check;
    }
}
