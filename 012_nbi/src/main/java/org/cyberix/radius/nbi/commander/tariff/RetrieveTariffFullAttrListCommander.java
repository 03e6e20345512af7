/*
 * Lists every attribute known to attrManager. Each entry carries its name, the name of its type
 * constant and the names of its groups.
 */
package org.cyberix.radius.nbi.commander.tariff;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiTariffAttr;
import org.cyberix.radius.nbi.object.response.NbiTariffAttrListResponse;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The attributes a tariff may hold (RetrieveTariffFullAttrList): name, where it goes and the kinds of tariffs it applies to.
 */
@Component
@Lazy
public class RetrieveTariffFullAttrListCommander extends TariffCommander<NbiTariffAttrListResponse> {

    @Override
    public NbiTariffAttrListResponse handle(INbiRequest request) throws CyberixException {
        NbiTariffAttrListResponse response = new NbiTariffAttrListResponse();
        // Groups are sorted in natural String order so each attribute's group list comes out in a
        // stable order whatever the source set's order.
        response.setAttr(attrManager.getAttributes().stream().map(info -> new NbiTariffAttr(info.getName(), info.getType().name(),
                info.getGroups().stream().sorted().toArray(String[]::new))).toArray(NbiTariffAttr[]::new));
        return response;
    }
}
