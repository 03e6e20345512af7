/*
 * Answers with the tariffs that getPortalTariffs yields for the request. Each is converted into
 * the form that carries BRAS attributes.
 */
package org.cyberix.radius.nbi.commander.tariff;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiCodeTariffIncludeBrasResponse;
import org.cyberix.radius.nbi.object.response.NbiSingleTariffWithBrasAttrs;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The tariffs of a portal (RetrieveRadiusTariffListForPortal) with their BRAS attributes.
 */
@Component
@Lazy
public class RetrieveRadiusTariffListForPortalCmd extends PortalTariffCommander<NbiCodeTariffIncludeBrasResponse> {

    @Override
    public NbiCodeTariffIncludeBrasResponse handle(INbiRequest request) throws CyberixException {
        NbiCodeTariffIncludeBrasResponse response = new NbiCodeTariffIncludeBrasResponse();
        // Same source list as the extended variant; only the target class passed to
        // generateNbiSingleTariff differs, which decides the fields filled.
        response.setTariff(toArray(getPortalTariffs(request), NbiSingleTariffWithBrasAttrs.class, NbiSingleTariffWithBrasAttrs[]::new));
        return response;
    }
}
