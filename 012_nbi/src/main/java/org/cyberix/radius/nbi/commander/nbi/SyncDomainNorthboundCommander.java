/*
 * Turns a northbound syncDomain request into pass-through parameters for the inherited retrieve
 * commander. The requested domain is checked for syntax, the stored EMS tree is searched for nodes
 * whose "Domain" property equals it, and the first node id found goes into the shared paramMap
 * under "id", with "ip" set to null.
 */
package org.cyberix.radius.nbi.commander.nbi;

import java.util.Collection;
import java.util.List;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.storage.EmsTreeStorage;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = "prototype")
public class SyncDomainNorthboundCommander extends RetrieveNorthboundPassThroughCommander {

    private final EmsTreeStorage treeStorage;

    public SyncDomainNorthboundCommander(EmsTreeStorage treeStorage) {
        this.treeStorage = treeStorage;
    }

    @Override
    protected String getAction() {
        return "syncDomain";
    }

    @Override
    protected void initParams(INbiRequest nbiRequest) throws CyberixException {
        // paramMap is instance state inherited from the parent, so it is emptied first to drop
        // entries from any earlier call on this object.
        paramMap.clear();
        String domain = nbiRequest.getParam(NbiRequestKey.DOMAIN, ErrorCode.INCORRECT_REQUEST_PARAM, String.class, "domain", true);
        if (!DomainUtils.isDomain(domain)) throw new CyberixException(ErrorCode.INCORRECT_DOMAIN, new Object[]{NbiResponse.localized(ErrorCode.INCORRECT_DOMAIN, domain)});
        // Only exact matches of the single given domain value are looked up; an empty result
        // becomes NODE_BY_DOMAIN_NOT_FOUND rather than an empty sync.
        Collection<Integer> nodeIdByDomainList = treeStorage.getNodeByProp("Domain", List.of(domain));
        if (nodeIdByDomainList.isEmpty()) throw new CyberixException(ErrorCode.NODE_BY_DOMAIN_NOT_FOUND, new Object[]{NbiResponse.localized(ErrorCode.NODE_BY_DOMAIN_NOT_FOUND, domain)});
        // If several nodes carry the domain, only the first one the collection's iterator yields
        // is used.
        paramMap.put("id", nodeIdByDomainList.iterator().next().toString());
        paramMap.put("ip", null);
    }
}
