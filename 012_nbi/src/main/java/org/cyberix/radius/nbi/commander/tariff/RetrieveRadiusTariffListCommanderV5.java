/*
 * Answers with the tariffs that getPortalTariffs yields for the request. Each is converted into
 * the extended response form through generateNbiSingleTariff.
 */
package org.cyberix.radius.nbi.commander.tariff;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiCodeTariffExtendedResponse;
import org.cyberix.radius.nbi.object.response.NbiSingleTariffExtended;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The tariffs of a portal (RetrieveTariffListV5) with their BRAS attributes and portals.
 */
@Component
@Lazy
public class RetrieveRadiusTariffListCommanderV5 extends PortalTariffCommander<NbiCodeTariffExtendedResponse> {

    @Override
    public NbiCodeTariffExtendedResponse handle(INbiRequest request) throws CyberixException {
        NbiCodeTariffExtendedResponse response = new NbiCodeTariffExtendedResponse();
        // All request checks and lookups happen inside getPortalTariffs; this method only wraps
        // the resulting list as an array.
        response.setTariff(toArray(getPortalTariffs(request), NbiSingleTariffExtended.class, NbiSingleTariffExtended[]::new));
        return response;
    }
}
