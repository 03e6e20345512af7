/*
 * Checks the caller's rights on DOMAIN and fetches the subtree rooted at the Domain the check
 * resolved. It flattens that subtree depth first into NbiDomain items that carry full names and
 * descriptions but no parameters.
 */
package org.cyberix.radius.nbi.commander.domain;

import java.util.ArrayList;
import java.util.List;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.Domain;
import org.cyberix.radius.nbi.object.TreeElement;
import org.cyberix.radius.nbi.object.domain.DomainR;
import org.cyberix.radius.nbi.object.response.NbiCodeNameDescrResponse;
import org.cyberix.radius.nbi.object.response.NbiDomain;
import org.cyberix.radius.nbi.object.response.NbiDomainArray;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Дерево доменов от DOMAIN: сам домен и все поддомены с полными именами, родитель перед детьми.
 */
@Component
@Lazy
public class RetrieveDomainsTreeCommander extends DomainCommander<NbiCodeNameDescrResponse> {

    @Override
    public NbiCodeNameDescrResponse handle(INbiRequest request) throws CyberixException {
        String domain = request.getStringParam(NbiRequestKey.DOMAIN, null);
        UserDetails role = request.getParam(NbiRequestKey.CLIENT_ROLE);
        DomainR check = DomainUtils.checkDomainR(domain, role, false, true);
        if (check.getResponse().getCode() != ErrorCode.SUCCESS.getCode()) {
            return new NbiCodeNameDescrResponse(check.getResponse());
        }
        List<NbiDomain> items = new ArrayList<>();
        // The root item takes the DOMAIN string, as given, as its full name, and every lower name
        // is built from it.
        addTree(getDomainStorage().getDomainAsTree(check.getDomain()), domain, items);
        return new NbiCodeNameDescrResponse(new NbiDomainArray(items.toArray(new NbiDomain[0])));
    }

    /**
     * Adds the node, then recurses into each leaf in turn, giving the order parent, its whole
     * first subtree, then the next subtree. Recursion depth equals the depth of the tree.
     */
    private void addTree(TreeElement<Domain> tree, String fullName, List<NbiDomain> items) {
        items.add(new NbiDomain(fullName, tree.getElement().getDescr(), null));
        if (tree.getLeafs() != null) {
            for (TreeElement<Domain> leaf : tree.getLeafs()) {
                // A leaf's full name is its short name placed before the parent's full name: root
                // "b.c", leaf "a" and that leaf's leaf "x" give "b.c", "a.b.c", "x.a.b.c".
                addTree(leaf, leaf.getElement().getName() + "." + fullName, items);
            }
        }
    }
}
