/*
 * Answers with the local host name as the detail of a success response; hostName is public and
 * static, so other code can read the same name without a request.
 */
package org.cyberix.radius.nbi.commander.sys;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.exception.SystemErrorException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The name of the host the service runs on, in the detail of the answer (GetHostName).
 */
@Component
@Lazy
public class GetHostNameCommander extends SimpleCommander<NbiResponse> {

    @Override
    public NbiResponse handle(INbiRequest request) throws CyberixException {
        return new NbiResponse(ErrorCode.SUCCESS, hostName());
    }

    public static String hostName() throws CyberixException {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            // A failed lookup becomes a SystemErrorException carrying the cause and its message,
            // so the request fails instead of answering without a name.
            throw new SystemErrorException(e, "Cannot get the host name: ", e.getMessage());
        }
    }
}
