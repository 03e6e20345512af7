/*
 * Returns one tariff in the plain single-tariff form. getTariff locates it, checks the caller's
 * domain rights and loads its parameters.
 */
package org.cyberix.radius.nbi.commander.tariff;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiCodeSingleTariffResponse;
import org.cyberix.radius.nbi.object.response.NbiSingleTariff;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The tariff of CODE with all its attributes (RetrieveTariff).
 */
@Component
@Lazy
public class RetrieveTariffCommanderV1 extends TariffCommander<NbiCodeSingleTariffResponse> {

    @Override
    public NbiCodeSingleTariffResponse handle(INbiRequest request) throws CyberixException {
        NbiCodeSingleTariffResponse response = new NbiCodeSingleTariffResponse();
        // getTariff throws ILLEGAL_TARIFF_CODE for a null or blank CODE and fails the domain check
        // before parameters are loaded.
        response.setTariff(getTariff(request).generateNbiSingleTariff(NbiSingleTariff.class));
        return response;
    }
}
