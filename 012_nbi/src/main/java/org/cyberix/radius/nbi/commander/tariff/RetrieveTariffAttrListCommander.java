/*
 * Lists every tariff attribute known to attrManager. Each is returned as an entry and description
 * pair: the attribute name and the name of its type constant.
 */
package org.cyberix.radius.nbi.commander.tariff;

import java.util.ArrayList;
import java.util.List;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiCodeEntryDescrResponse;
import org.cyberix.radius.nbi.object.response.NbiEntryDescr;
import org.cyberix.radius.nbi.object.tariff.TariffAttrInfo;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The attributes a tariff may hold (RetrieveTariffAttrList): each name with where it goes.
 */
@Component
@Lazy
public class RetrieveTariffAttrListCommander extends TariffCommander<NbiCodeEntryDescrResponse> {

    @Override
    public NbiCodeEntryDescrResponse handle(INbiRequest request) throws CyberixException {
        List<NbiEntryDescr> entries = new ArrayList<>();
        // The output order is the iteration order of attrManager.getAttributes().
        for (TariffAttrInfo info : attrManager.getAttributes()) {
            NbiEntryDescr entry = new NbiEntryDescr();
            entry.setEntry(info.getName());
            // The description is the enum constant name of the attribute's type, not a free-text
            // label.
            entry.setDescr(info.getType().name());
            entries.add(entry);
        }
        return new NbiCodeEntryDescrResponse(entries.toArray(new NbiEntryDescr[0]));
    }
}
