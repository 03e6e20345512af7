/*
 * Joins NAME and DOMAIN into one full domain name and checks it against the caller's role. When
 * the check passes, it gathers the subdomains and usages the base commander finds for that name
 * into one list, with subdomains first.
 */
package org.cyberix.radius.nbi.commander.domain;

import java.util.List;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.domain.DomainR;
import org.cyberix.radius.nbi.object.response.NbiDomainUsage;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Ищет объекты и поддомены, использующие домен NAME под родителем DOMAIN.
 */
@Component
@Lazy
public class IsDomainUsedCommander extends DomainCommander<NbiDomainUsage> {

    @Override
    public NbiDomainUsage handle(INbiRequest request) throws CyberixException {
        String parent = request.getStringParam(NbiRequestKey.DOMAIN, null);
        String name = request.getStringParam(NbiRequestKey.NAME, null);
        // An absent or empty parent leaves the bare name: name "a" with parent "b.c" gives
        // "a.b.c".
        String domain = parent == null || parent.isEmpty() ? name : name + "." + parent;
        UserDetails role = request.getParam(NbiRequestKey.CLIENT_ROLE);
        DomainR check = DomainUtils.checkDomainR(domain, role, false, true);
        // A failed check is returned as is, and no search runs.
        if (check.getResponse().getCode() != ErrorCode.SUCCESS.getCode()) {
            return new NbiDomainUsage(check.getResponse());
        }
        List<String> usages = searchDomainSubdomains(domain);
        usages.addAll(searchDomainUsages(domain));
        // The flag is true when either search found anything.
        return new NbiDomainUsage(!usages.isEmpty(), usages.toArray(new String[0]));
    }
}
