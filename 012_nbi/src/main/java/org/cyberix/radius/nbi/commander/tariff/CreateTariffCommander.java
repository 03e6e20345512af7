package org.cyberix.radius.nbi.commander.tariff;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiAttr;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.tariff.RadiusTariff;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Creates a tariff (CreateTariff): NAME, CODE, DOMAIN, DESCR and the attribute values of ATTR_LIST,
 * checked against the kind of tariff (portal, BRAS or enterprise); the code also names its RADIUS
 * group.
 */
@Component
@Lazy
public class CreateTariffCommander extends TariffCommander<NbiResponse> {

    @Override
    public NbiResponse handle(INbiRequest request) throws CyberixException {
        RadiusTariff tariff = new RadiusTariff(request.getStringParam(NbiRequestKey.CODE, ErrorCode.ILLEGAL_TARIFF_CODE, null, true));
        tariff.setName(request.getStringParam(NbiRequestKey.NAME, ErrorCode.INCORRECT_NAME, null, true));
        tariff.setDomain(request.getStringParam(NbiRequestKey.DOMAIN, null));
        tariff.setDescr(request.getStringParam(NbiRequestKey.DESCR, null));
        checkDomain(tariff.getDomain(), request, true);
        NbiAttr[] attributes = request.getParam(NbiRequestKey.ATTR_LIST);
        addAttributes(tariff, attributes);
        if (tariff.getParams() != null) {
            tariff.validate(attrManager);
        }
        tariffStorage.createTariff(tariff);
        return new NbiResponse();
    }
}
