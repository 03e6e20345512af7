package org.cyberix.radius.nbi.commander.tariff;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Removes the tariff of CODE with its RADIUS group (RemoveTariff); refused while users or portals
 * hold it. Storages call it in-process when they remove what a domain owns.
 */
@Component
@Lazy
public class RemoveTariffCommander extends TariffCommander<NbiResponse> {

    @Override
    public NbiResponse handle(INbiRequest request) throws CyberixException {
        tariffStorage.removeTariff(getTariff(request));
        return new NbiResponse();
    }
}
