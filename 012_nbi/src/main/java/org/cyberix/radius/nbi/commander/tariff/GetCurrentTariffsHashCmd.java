package org.cyberix.radius.nbi.commander.tariff;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiCodeResponse;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The change counter of the tariff table (GetCurrentTariffsHash); empty when the table has none yet.
 */
@Component
@Lazy
public class GetCurrentTariffsHashCmd extends TariffCommander<NbiCodeResponse> {

    @Override
    public NbiCodeResponse handle(INbiRequest request) throws CyberixException {
        Integer hash = tariffStorage.getTariffsHash();
        return new NbiCodeResponse(hash == null ? null : hash.toString());
    }
}
