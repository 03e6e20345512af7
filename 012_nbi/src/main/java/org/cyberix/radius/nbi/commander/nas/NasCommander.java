package org.cyberix.radius.nbi.commander.nas;

import java.util.List;
import java.util.Locale;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.CyberixPair;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.IResponse;
import org.cyberix.radius.nbi.object.response.NbiNas;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.storage.RadiusDBConstants.Nas;
import org.cyberix.radius.nbi.storage.RadiusStorage;
import org.cyberix.radius.nbi.tools.CommonUtils;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the NAS commanders: the radius nas table, and the caller's rights on a NAS's domain.
 */
public abstract class NasCommander<T extends IResponse> extends SimpleCommander<T> {

    private RadiusStorage radiusStorage;

    public RadiusStorage getRadiusStorage() {
        return radiusStorage;
    }

    @Autowired
    public void setRadiusStorage(RadiusStorage radiusStorage) {
        this.radiusStorage = radiusStorage;
    }

    /** Success when the domain exists and the caller may manage it. */
    protected NbiResponse checkDomain(INbiRequest request, String domain) {
        UserDetails role = request.getParam(NbiRequestKey.CLIENT_ROLE);
        return DomainUtils.checkDomainR(domain, role, false, true).getResponse();
    }

    /** The NAS of the IP key, when it exists and lies in the caller's domains; else an exception. */
    protected NbiNas getNas(INbiRequest request) throws CyberixException {
        NbiNas nas = radiusStorage.isNasExists(request.getStringParam(NbiRequestKey.IP, null),
                (Locale) request.getParam(NbiRequestKey.LOCALE));
        NbiResponse check = checkDomain(request, nas.getDomain());
        if (check.getCode() != ErrorCode.SUCCESS.getCode()) {
            throw new CyberixException(ErrorCode.getByCode(check.getCode()), check.getDetail());
        }
        return nas;
    }

    /** A NAS from the IP, NAME, DOMAIN, SECRET and DESCR keys. */
    protected NbiNas readNas(INbiRequest request) {
        NbiNas nas = new NbiNas();
        nas.setIp(request.getStringParam(NbiRequestKey.IP, null));
        nas.setName(request.getStringParam(NbiRequestKey.NAME, null));
        nas.setDomain(request.getStringParam(NbiRequestKey.DOMAIN, null));
        nas.setSecret(request.getStringParam(NbiRequestKey.SECRET, null));
        nas.setDescr(request.getStringParam(NbiRequestKey.DESCR, null));
        return nas;
    }

    /** The role's and the field filters of the storage, and the free SEARCH text. */
    protected CyberixPair<StringBuilder, List<Object>> buildWhere(INbiRequest request, String name, String domain,
            String ip, String descr) throws CyberixException {
        UserDetails role = request.getParam(NbiRequestKey.CLIENT_ROLE);
        CyberixPair<StringBuilder, List<Object>> where = getRadiusStorage()
                .buildRadiusNasListWhereClause(name, domain, ip, descr, role);
        String search = request.getStringParam(NbiRequestKey.SEARCH, null);
        if (!CommonUtils.isEmpty(search)) {
            where.getParamOne().append(String.format(" AND (%s LIKE ? OR %s LIKE ? OR %s LIKE ?)",
                    Nas.nasname, Nas.shortname, Nas.description));
            String like = "%" + CommonUtils.escapeLike(search) + "%";
            where.getParamTwo().add(like);
            where.getParamTwo().add(like);
            where.getParamTwo().add(like);
        }
        return where;
    }
}
