/*
 * Reads PROCESS_ID as an Integer, posts it to the EMS status endpoint as the single ID parameter,
 * and returns the id together with the text of the reply's status element.
 */
package org.cyberix.radius.nbi.commander.ssid;

import java.util.Collections;

import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.AsyncProcessResponse;
import org.cyberix.radius.nbi.service.NbiCons;
import org.cyberix.radius.nbi.service.http.NbiHttpSender;
import org.cyberix.radius.nbi.tools.Convert;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The state of an EMS process (PROCESS_ID) that an SSID link or sync started.
 */
@Component
@Lazy
public class GetAsyncProcessStatusCommander extends SimpleCommander<AsyncProcessResponse> {

    @Autowired
    private NbiHttpSender httpSender;

    @Override
    public AsyncProcessResponse handle(INbiRequest request) throws CyberixException {
        Integer processId = request.getParam(NbiRequestKey.PROCESS_ID, ErrorCode.PARAM_NOT_SPECIFIED, Integer.class,
                "processId", true);
        // The id goes to the EMS as its decimal string inside a one-element array, the value shape
        // the sender's parameter map takes.
        String reply = httpSender.sendPost(NbiCons.GET_ASYNC_PROCESS_STATUS,
                Collections.singletonMap(NbiCons.ID_PARAM, new String[] {String.valueOf(processId)}));
        String status = Convert.getXmlData(reply, "status");
        // A reply without a status element is raised as UNKNOWN_EMS_RESPONSE carrying the raw
        // reply, so a null status is never returned.
        if (status == null) {
            throw new CyberixException(ErrorCode.UNKNOWN_EMS_RESPONSE, reply);
        }
        return new AsyncProcessResponse(processId, status);
    }
}
