/*
 * Loads the tariff named by the request and fills its new-value fields from the request, with the
 * current values as fallback. It checks a changed domain and a changed code, replaces the
 * attributes when a list is given, validates them and stores the edit.
 */
package org.cyberix.radius.nbi.commander.tariff;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.IAttribute;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiAttr;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.tariff.RadiusTariff;
import org.cyberix.radius.nbi.object.tariff.TariffAttribute;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Edits the tariff of CODE (EditTariff): a blank NEW_NAME, NEW_CODE or NEW_DOMAIN and a null
 * NEW_DESCR keep the current value; a non-empty ATTR_LIST replaces all attribute values (the
 * creation date stays).
 */
@Component
@Lazy
public class EditTariffCommander extends TariffCommander<NbiResponse> {
    /**
     * Attribute name of the creation date, which survives an attribute replacement.
     */
    private static final String CREATE_DATE = "Cyberix-User-Create-Date";

    @Override
    public NbiResponse handle(INbiRequest request) throws CyberixException {
        RadiusTariff tariff = getTariff(request);
        // defaultIfBlank keeps the current value for null, empty and whitespace-only input, so
        // these fields cannot be cleared.
        tariff.setNewName(StringUtils.defaultIfBlank(request.getStringParam(NbiRequestKey.NEW_NAME, null), tariff.getName()));
        tariff.setNewCode(StringUtils.defaultIfBlank(request.getStringParam(NbiRequestKey.NEW_CODE, null), tariff.getCode()));
        tariff.setNewDomain(StringUtils.defaultIfBlank(request.getStringParam(NbiRequestKey.NEW_DOMAIN, null), tariff.getDomain()));
        String descr = request.getStringParam(NbiRequestKey.NEW_DESCR, null);
        // Only null keeps the description; an empty NEW_DESCR clears it.
        tariff.setNewDescr(descr != null ? descr : tariff.getDescr());
        // The domain is checked against the caller only when it changes, and the new code has to
        // be unused only when it differs.
        if (!tariff.getNewDomain().equals(tariff.getDomain())) {
            checkDomain(tariff.getNewDomain(), request, true);
        }
        if (!tariff.getNewCode().equals(tariff.getCode())) {
            tariffStorage.checkCodeNoExists(tariff.getNewCode());
        }
        NbiAttr[] attributes = request.getParam(NbiRequestKey.ATTR_LIST);
        if (attributes != null && attributes.length > 0) {
            // Read before the removal loop, since the loop removes this attribute too.
            IAttribute created = tariff.getParam(CREATE_DATE);
            if (tariff.getParams() != null) {
                // The loop runs over an array copy, so removing from the tariff does not disturb
                // the iteration.
                for (IAttribute attribute : tariff.getParams().toArray(new IAttribute[0])) {
                    tariff.removeAttribute(attribute.getName());
                }
            }
            if (created != null) {
                tariff.addAttribute(created, ((TariffAttribute) created).getAttrInfo().getType());
            }
            addAttributes(tariff, attributes);
        }
        // A tariff without parameters skips validation.
        if (tariff.getParams() != null) {
            tariff.validate(attrManager);
        }
        tariffStorage.editTariff(tariff);
        return new NbiResponse();
    }
}
