package org.cyberix.radius.nbi.commander;

import java.util.Map;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.CyberixPair;
import org.cyberix.radius.nbi.object.LogsInfo;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.IResponse;

/**
 * One operation of the service. Northbound calls handle, then writes getLogs to LOGS and posts
 * the action of getEmsNbiRequestParams to the EMS.
 */
public interface ICommander<T extends IResponse> {

    T handle(INbiRequest request) throws CyberixException;

    default LogsInfo getLogs() {
        return null;
    }

    default CyberixPair<String, Map<String, String[]>> getEmsNbiRequestParams() {
        return null;
    }
}
