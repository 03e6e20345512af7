/*
 * Deletes a domain and everything under it. It reuses DeleteDomainCommander's checkDeletable, so
 * the root and unapproved domains are refused. It then clears the objects of each subdomain, then
 * those of the domain itself, and finally removes the domain. Unlike DeleteDomainCommander, no
 * usage check blocks the delete.
 */
package org.cyberix.radius.nbi.commander.domain;

import java.util.List;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.domain.DomainR;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Удаляет домен DOMAIN вместе с поддоменами и всеми объектами, привязанными к ним.
 */
@Component
@Lazy
public class DeleteDomainWithDependenciesCommander extends DomainCommander<NbiResponse> {

    /**
     * Spring fills this through the setter below.
     */
    private DeleteDomainCommander deleteDomainCommander;

    @Autowired
    public void setDeleteDomainCommander(DeleteDomainCommander deleteDomainCommander) {
        this.deleteDomainCommander = deleteDomainCommander;
    }

    @Override
    public NbiResponse handle(INbiRequest request) throws CyberixException {
        DomainR check = deleteDomainCommander.checkDeletable(request);
        if (check.getResponse().getCode() != ErrorCode.SUCCESS.getCode()) {
            return check.getResponse();
        }
        String domain = check.getDomain().getFullName();
        // the deepest subdomains first, the domain itself last
        List<String> subdomains = searchDomainSubdomains(domain);
        for (int i = subdomains.size() - 1; i >= 0; i--) {
            String label = subdomains.get(i);
            // Takes the text between the first and last apostrophe of each label as the subdomain
            // name, so "domain 'lab.north'" gives lab.north.
            deleteDomainDependencies(label.substring(label.indexOf('\'') + 1, label.lastIndexOf('\'')));
        }
        deleteDomainDependencies(domain);
        // The domain row goes only after the objects of the whole subtree have been deleted.
        getDomainStorage().deleteDomain(domain);
        return new NbiResponse();
    }
}
