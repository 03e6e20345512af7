/*
 * Returns one tariff in the form that includes BRAS attributes. getTariff performs the same
 * lookup, rights check and parameter loading as in the plain variant.
 */
package org.cyberix.radius.nbi.commander.tariff;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiCodeSingleTariffWithBrasResponse;
import org.cyberix.radius.nbi.object.response.NbiSingleTariffWithBrasAttrs;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The tariff of CODE with all its attributes, BRAS ones included (RetrieveTariffWithBrasParams).
 */
@Component
@Lazy
public class RetrieveTariffCommanderV2 extends TariffCommander<NbiCodeSingleTariffWithBrasResponse> {

    @Override
    public NbiCodeSingleTariffWithBrasResponse handle(INbiRequest request) throws CyberixException {
        NbiCodeSingleTariffWithBrasResponse response = new NbiCodeSingleTariffWithBrasResponse();
        // Only the class given to generateNbiSingleTariff differs from the plain variant; it
        // decides which attribute sets appear in the response.
        response.setTariff(getTariff(request).generateNbiSingleTariff(NbiSingleTariffWithBrasAttrs.class));
        return response;
    }
}
