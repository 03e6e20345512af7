package org.cyberix.radius.nbi.commander.tariff;

import java.util.List;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiAttr;
import org.cyberix.radius.nbi.object.response.NbiCodeTariffHashReponse;
import org.cyberix.radius.nbi.object.response.NbiSingleTariff;
import org.cyberix.radius.nbi.object.tariff.RadiusTariff;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The caller's tariffs that hold the attributes of ATTR_LIST, with the change counter of the tariff table (RetrieveTariffListCached); when HASH equals that counter the caller's copy is current and no tariffs are sent.
 */
@Component
@Lazy
public class RetrieveRadiusTariffCachedCommander extends TariffCommander<NbiCodeTariffHashReponse> {

    @Override
    public NbiCodeTariffHashReponse handle(INbiRequest request) throws CyberixException {
        Integer hash = tariffStorage.getTariffsHash();
        NbiCodeTariffHashReponse response = new NbiCodeTariffHashReponse();
        response.setHash(hash);
        if (hash != null && hash.equals(request.getParam(NbiRequestKey.HASH))) {
            return response;
        }
        NbiAttr[] attributes = request.getParam(NbiRequestKey.ATTR_LIST);
        List<RadiusTariff> tariffs = filter(tariffStorage.getTariffs(null, null, null, getRole(request), true,
                Boolean.TRUE.equals(request.getParam(NbiRequestKey.COUNT_USERS)), 0, 0), attributes);
        response.setTariff(toArray(tariffs, NbiSingleTariff.class, NbiSingleTariff[]::new));
        response.setTotalCount(tariffs.size());
        return response;
    }
}
