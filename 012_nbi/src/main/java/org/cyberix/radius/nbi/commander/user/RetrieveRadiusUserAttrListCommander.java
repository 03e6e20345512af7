/*
 * Answers with the RADIUS attributes that pass RadiusAttr.isWrite, each as an entry of its name
 * and its value help, in the order RadiusAttr.getAttrList gives them; nothing of the request is
 * read.
 */
package org.cyberix.radius.nbi.commander.user;

import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.RadiusAttr;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiCodeEntryDescrResponse;
import org.cyberix.radius.nbi.object.response.NbiEntryDescr;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The RADIUS attributes a user may be given (RetrieveRadiusUserAttrList): name and value help.
 */
@Component
@Lazy
public class RetrieveRadiusUserAttrListCommander extends SimpleCommander<NbiCodeEntryDescrResponse> {

    @Override
    public NbiCodeEntryDescrResponse handle(INbiRequest request) throws CyberixException {
        // Filtering before mapping keeps attributes without isWrite out of the answer; an empty
        // list gives an empty array, not null.
        return new NbiCodeEntryDescrResponse(RadiusAttr.getAttrList().stream().filter(RadiusAttr::isWrite)
                .map(attr -> entry(attr.getName(), attr.getValueHelp())).toArray(NbiEntryDescr[]::new));
    }

    static NbiEntryDescr entry(String entry, String descr) {
        NbiEntryDescr item = new NbiEntryDescr();
        item.setEntry(entry);
        item.setDescr(descr);
        return item;
    }
}
