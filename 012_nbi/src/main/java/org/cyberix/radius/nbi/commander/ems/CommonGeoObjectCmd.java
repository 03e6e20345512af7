package org.cyberix.radius.nbi.commander.ems;

import java.util.Map;
import java.util.Properties;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.domain.DomainR;
import org.cyberix.radius.nbi.object.response.IResponse;
import org.cyberix.radius.nbi.object.response.NbiParameterArray;
import org.cyberix.radius.nbi.storage.geo.EmsGeoStorage;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the commanders on the geo objects (CYBERIX_OBJ_GEO) of a map area: the filters of the
 * request, as EmsGeoStorage reads them.
 */
public abstract class CommonGeoObjectCmd<T extends IResponse> extends SimpleCommander<T> {

    /** Filters: lonn (columns the area is split into), range (24 or 50 GHz), types, domain, available, status, esrmode, ott. */
    public enum MorePars {
        available, domain, esrmode, lonn, ott, range, status, types;

        boolean isNumber() {
            return this != domain && this != status && this != types;
        }
    }

    @Autowired
    protected EmsGeoStorage emsGeoStorage;

    /** The filters of the parameters, numbers as Integer, keyed by MorePars; the domain must be the caller's. */
    protected Properties getFilters(NbiParameterArray params, UserDetails role) throws CyberixException {
        Properties properties = new Properties();
        Map<String, String> map = params == null ? Map.of() : NbiParameterArray.toMap(params);
        for (Map.Entry<String, String> param : map.entrySet()) {
            MorePars par;
            try {
                par = MorePars.valueOf(param.getKey());
            } catch (IllegalArgumentException e) {
                throw CyberixException.localized(ErrorCode.INCORRECT_REQUEST_PARAM, param.getKey());
            }
            if (par.isNumber()) {
                try {
                    properties.put(par, Integer.parseInt(param.getValue().trim()));
                } catch (NumberFormatException | NullPointerException e) {
                    throw CyberixException.localized(ErrorCode.INCORRECT_REQUEST_PARAM, par + "=" + param.getValue());
                }
            } else if (param.getValue() != null) {
                properties.put(par, param.getValue());
            }
        }
        String domain = (String) properties.get(MorePars.domain);
        if (domain != null) {
            DomainR check = DomainUtils.checkDomainR(domain.startsWith(".") ? domain.substring(1) : domain, role, false, false);
            if (check.getResponse().getCode() != ErrorCode.SUCCESS.getCode()) {
                throw new CyberixException(ErrorCode.getByCode(check.getResponse().getCode()), check.getResponse().getDetail());
            }
        }
        return properties;
    }
}
