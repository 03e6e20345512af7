package org.cyberix.radius.nbi.commander.tariff;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.IntFunction;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.IResponse;
import org.cyberix.radius.nbi.object.response.NbiAttr;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.response.NbiSingleTariff;
import org.cyberix.radius.nbi.object.tariff.RadiusTariff;
import org.cyberix.radius.nbi.object.tariff.TariffAttribute;
import org.cyberix.radius.nbi.object.tariff.TariffType;
import org.cyberix.radius.nbi.service.tariff.TariffAttrManager;
import org.cyberix.radius.nbi.storage.TariffStorage;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.cyberix.radius.nbi.tools.RequestInfo;
import org.cyberix.radius.nbi.tools.sso.Result;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the tariff commanders: the tariff storage and attribute descriptions, the caller's rights
 * on a tariff's domain, and the conversion of tariffs into their response form.
 */
public abstract class TariffCommander<T extends IResponse> extends SimpleCommander<T> {
    @Autowired
    protected TariffStorage tariffStorage;
    @Autowired
    protected TariffAttrManager attrManager;

    /** Refuses a domain that is malformed, (checkExist) unknown, or outside the caller's domains. */
    protected static void checkDomain(String domain, INbiRequest request, boolean checkExist) throws CyberixException {
        UserDetails role = request.getParam(INbiRequest.NbiRequestKey.CLIENT_ROLE);
        throwIfError(DomainUtils.checkDomainR(domain, role, false, checkExist).getResponse());
    }

    protected static void throwIfError(NbiResponse response) throws CyberixException {
        if (response.getCode() != ErrorCode.SUCCESS.getCode()) {
            throw new CyberixException(ErrorCode.getByCode(response.getCode()), response.getDetail());
        }
    }

    protected static <V> V unwrap(Result<V, CyberixException> result) throws CyberixException {
        if (result.isErr()) {
            throw result.getErr();
        }
        return result.unwrap();
    }

    /** The tariff of the code with all its attributes, when it lies in the caller's domains. */
    protected RadiusTariff getTariff(INbiRequest request) throws CyberixException {
        String code = request.getStringParam(INbiRequest.NbiRequestKey.CODE, null);
        if (code == null || code.isBlank()) {
            throw CyberixException.localized(ErrorCode.ILLEGAL_TARIFF_CODE, code);
        }
        RadiusTariff tariff = tariffStorage.getTariffByCode(code, RequestInfo.getCurrent().getLocale());
        checkDomain(tariff.getDomain(), request, false);
        tariffStorage.setTariffParams(Collections.singletonList(tariff));
        return tariff;
    }

    /** Adds the attribute values to the tariff, each where its description puts it. */
    protected void addAttributes(RadiusTariff tariff, NbiAttr[] attributes) throws CyberixException {
        if (attributes == null) {
            return;
        }
        for (NbiAttr attr : attributes) {
            TariffAttribute attribute;
            try {
                attribute = attrManager.createTariffAttribute(attr.getName(), attr.getOper(), attr.getValue());
            } catch (IllegalArgumentException e) {
                throw CyberixException.localized(ErrorCode.INCORRECT_RADIUS_ATTRIBUTE_NAME, attr.getName());
            }
            tariff.addAttribute(attribute, attribute.getAttrInfo().getType());
        }
    }

    /** Keeps the tariffs that hold every given attribute (with its value, when one is given). */
    protected static List<RadiusTariff> filter(List<RadiusTariff> tariffs, NbiAttr[] attributes) {
        if (attributes != null) {
            for (NbiAttr attr : attributes) {
                tariffs.removeIf(tariff -> tariff.getParam(attr.getName()) == null || attr.getValue() != null
                        && !attr.getValue().equals(tariff.getParam(attr.getName()).getValue()));
            }
        }
        return tariffs;
    }

    protected static <S extends NbiSingleTariff> S[] toArray(List<RadiusTariff> tariffs, Class<S> type, IntFunction<S[]> array) {
        return tariffs.stream().map(tariff -> tariff.generateNbiSingleTariff(type)).toArray(array);
    }

    /** TYPE: Portal selects the tariffs offered on portals; any other value the BRAS (PCRF) ones. */
    protected static TariffType getType(INbiRequest request) {
        String type = request.getStringParam(INbiRequest.NbiRequestKey.TYPE, null);
        return Arrays.stream(TariffType.values()).filter(t -> t.name().equalsIgnoreCase(type)).findFirst().orElse(null);
    }

    protected static int getInt(INbiRequest request, INbiRequest.NbiRequestKey key) {
        Integer value = request.getParam(key);
        return value == null ? 0 : value;
    }

    protected static UserDetails getRole(INbiRequest request) {
        return request.getParam(INbiRequest.NbiRequestKey.CLIENT_ROLE);
    }
}
