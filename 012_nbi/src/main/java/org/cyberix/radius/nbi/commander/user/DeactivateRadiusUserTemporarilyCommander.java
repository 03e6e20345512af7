/*
 * Parses an optional stop time from TIME, then calls the plain deactivation commander's deactivate
 * with it. The username, domain and FLAG handling are shared with plain deactivation; only the
 * parsing lives here.
 */
package org.cyberix.radius.nbi.commander.user;

import java.text.ParseException;
import java.time.Instant;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.tools.Convert;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Deactivates a RADIUS user until TIME (DeactivateRadiusUserTemporarily): with FLAG false and a
 * stop time (the service's date format, e.g. 31.12.2030 23:59:59) the user is refused until then.
 */
@Component("DeactivateRadiusUserTemporarilyCommander")
@Lazy
public class DeactivateRadiusUserTemporarilyCommander extends ModifyRadiusUserCommander<NbiResponse> {

    @Autowired
    private DeactivateRadiusUserCommander deactivateCommander;

    @Override
    public NbiResponse handle(INbiRequest request) throws CyberixException {
        // TIME is read as a string and parsed here rather than by the request layer.
        String time = request.getStringParam(INbiRequest.NbiRequestKey.TIME);
        Instant stopTime = null;
        // An absent or empty TIME leaves stopTime null, making this call behave like a plain
        // deactivation.
        if (time != null && !time.isEmpty()) {
            try {
                stopTime = Convert.parseEuroDateTime(time).toInstant();
            } catch (ParseException e) {
                // A malformed time returns an INCORRECT_TIME response naming deactivationStopTime,
                // without calling storage.
                return NbiResponse.localized(ErrorCode.INCORRECT_TIME, "deactivationStopTime");
            }
        }
        // Delegating to the other bean keeps one place that reads FLAG, checks the domain and
        // calls storage.
        return deactivateCommander.deactivate(request, stopTime);
    }
}
