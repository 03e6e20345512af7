package org.cyberix.radius.nbi.commander.pcrf.apps;

import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.IResponse;
import org.cyberix.radius.nbi.object.response.pcrf.apps.NbiApps;
import org.cyberix.radius.nbi.storage.pcrf.apps.AppsMongoStorage;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.cyberix.radius.nbi.tools.RequestInfo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Base of the commands on one apps list of the PCRF, named by NAME.
 */
public abstract class AppsCommander<T extends IResponse> extends SimpleCommander<T> {

    @Autowired
    @Qualifier("pcrfAppsStorage")
    protected AppsMongoStorage storage;

    /** The name of the list (1 to 64 word characters, spaces, dots or hyphens). */
    protected String getName(INbiRequest request) throws CyberixException {
        String name = request.getStringParam(INbiRequest.NbiRequestKey.NAME, ErrorCode.INCORRECT_NAME, "name", true);
        if (!name.matches("[\\w .-]{1,64}")) {
            throw CyberixException.localized(ErrorCode.INCORRECT_NAME, name);
        }
        return name;
    }

    /** The list of the request's name in a domain of the caller; PCRF_TITLE_NOT_FOUND when there is none. */
    protected NbiApps getApps(INbiRequest request) throws CyberixException {
        String name = getName(request);
        NbiApps apps = storage.getApps(name);
        if (apps == null) {
            throw CyberixException.localized(ErrorCode.PCRF_TITLE_NOT_FOUND, name);
        }
        DomainUtils.checkDomain(apps.getDomain(), RequestInfo.getCurrent().getUserDetails(), false, false);
        return apps;
    }
}
