/*
 * Builds one page of the caller's tariffs with their BRAS attributes, together with the change
 * counter of the tariff table, which is read first.
 */
package org.cyberix.radius.nbi.commander.tariff;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiCodeTariffWithBrasHashResponse;
import org.cyberix.radius.nbi.object.response.NbiSingleTariffWithBrasAttrs;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * A part (COUNT tariffs after SKIP) of the caller's tariffs with all their attributes, and the change counter of the tariff table (GetFullTariffsPartition).
 */
@Component
@Lazy
public class GetFullTariffsPartitionCmd extends TariffCommander<NbiCodeTariffWithBrasHashResponse> {

    @Override
    public NbiCodeTariffWithBrasHashResponse handle(INbiRequest request) throws CyberixException {
        NbiCodeTariffWithBrasHashResponse response = new NbiCodeTariffWithBrasHashResponse();
        response.setHash(tariffStorage.getTariffsHash());
        // Name, code and domain filters are all null, so only the caller's role limits the list.
        // false leaves out user counts, the flag that RetrieveRadiusTariffListCommanderV1 takes
        // from COUNT_USERS, and SKIP and COUNT choose the page.
        response.setTariff(toArray(tariffStorage.getTariffs(null, null, null, getRole(request), true, false,
                getInt(request, NbiRequestKey.SKIP), getInt(request, NbiRequestKey.COUNT)),
                NbiSingleTariffWithBrasAttrs.class, NbiSingleTariffWithBrasAttrs[]::new));
        return response;
    }
}
