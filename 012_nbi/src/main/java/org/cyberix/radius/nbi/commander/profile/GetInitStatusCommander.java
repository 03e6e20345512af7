/*
 * Checks the MAC, asks the EMS for the access point's initialization status, and returns the text
 * of the status element of the XML reply as the response code.
 */
package org.cyberix.radius.nbi.commander.profile;

import java.util.Collections;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.NbiCodeResponse;
import org.cyberix.radius.nbi.service.NbiCons;
import org.cyberix.radius.nbi.tools.Convert;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The initialization status the EMS reports for the access point of the MAC.
 */
@Component
@Lazy
public class GetInitStatusCommander extends InitRuleCommander<NbiCodeResponse> {

    @Override
    public NbiCodeResponse handle(INbiRequest request) throws CyberixException {
        String mac = request.getStringParam(NbiRequestKey.MAC);
        // The MAC is validated before any request reaches the EMS.
        if (!Convert.isMac(mac)) {
            throw CyberixException.localized(ErrorCode.INCORRECT_MAC, mac);
        }
        // The MAC goes to the EMS as a single-valued parameter.
        String reply = httpSender.sendPost(NbiCons.GET_AP_INIT_STATUS,
                Collections.singletonMap(NbiCons.MAC_PARAM, new String[] {mac}));
        String status = Convert.getXmlData(reply, "status");
        // When the reply has no status element, the raw reply is returned as the error detail so
        // that it can be inspected.
        if (status == null) {
            throw new CyberixException(ErrorCode.UNKNOWN_EMS_RESPONSE, reply);
        }
        return new NbiCodeResponse(status);
    }
}
