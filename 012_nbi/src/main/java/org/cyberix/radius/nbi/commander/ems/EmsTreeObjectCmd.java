package org.cyberix.radius.nbi.commander.ems;

import java.io.StringReader;
import java.util.Map;

import javax.xml.bind.JAXB;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.exception.SystemErrorException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.domain.DomainR;
import org.cyberix.radius.nbi.object.response.IResponse;
import org.cyberix.radius.nbi.service.http.NbiHttpSender;
import org.cyberix.radius.nbi.storage.EmsTreeStorage;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the commanders on objects of the EMS tree: the tree storage, the EMS northbound and the
 * check of the caller's rights on the domain an object lies in.
 */
public abstract class EmsTreeObjectCmd<T extends IResponse> extends SimpleCommander<T> {

    @Autowired
    protected EmsTreeStorage emsTreeStorage;
    @Autowired
    protected NbiHttpSender httpSender;

    /** The caller may use the domain (for null, the root of the tree: superusers only). */
    protected void checkDomain(UserDetails role, String domain) throws CyberixException {
        if (domain == null) {
            if (role == null || !role.isSuperuser()) {
                throw CyberixException.localized(ErrorCode.NO_RIGHTS_ON_DOMAIN, "");
            }
            return;
        }
        DomainR check = DomainUtils.checkDomainR(domain, role, false, false);
        if (check.getResponse().getCode() != ErrorCode.SUCCESS.getCode()) {
            throw new CyberixException(ErrorCode.getByCode(check.getResponse().getCode()), check.getResponse().getDetail());
        }
    }

    /** The tree object exists and lies in a domain the caller may use. */
    protected void checkObject(UserDetails role, int id) throws CyberixException {
        emsTreeStorage.getObjNameAndPid(id);
        checkDomain(role, emsTreeStorage.getDomainByTreeObjId(id));
    }

    /** Posts the action to the EMS and reads its reply into the response type. */
    protected <R> R sendPost(String action, Map<String, String[]> params, Class<R> type) throws CyberixException {
        String reply = httpSender.sendPost(action, params);
        try {
            return JAXB.unmarshal(new StringReader(reply), type);
        } catch (RuntimeException e) {
            throw new SystemErrorException(e, "Unreadable EMS reply to " + action);
        }
    }
}
