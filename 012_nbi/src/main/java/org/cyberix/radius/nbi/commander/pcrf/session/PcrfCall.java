package org.cyberix.radius.nbi.commander.pcrf.session;

import java.util.Locale;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.logger.Log;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.service.pcrf.PcrfApi;
import org.cyberix.radius.nbi.tools.RequestInfo;
import org.cyberix.softwlc.pcrf.client.errors.PcrfReplyValidator;
import org.cyberix.softwlc.pcrf.client.model.Reply;
import org.cyberix.softwlc.pcrf.client.tools.ApiException;

/**
 * One call of the PCRF REST API on behalf of a session command: its reply is checked, and a PCRF that
 * is not set, unreachable or answering an error gives PCRF_API_ERROR.
 */
final class PcrfCall {

    interface Call {
        Reply run(PcrfApi api) throws ApiException;
    }

    private PcrfCall() {
    }

    /** The reply of the call, checked. */
    static Reply call(PcrfApi api, String command, Call call) throws CyberixException {
        Locale locale = RequestInfo.getCurrent().getLocale();
        try {
            if (api.getRadiusApi() == null) {
                throw new ApiException(0, "pcrf.url is not set");
            }
            Reply reply = call.run(api);
            PcrfReplyValidator.validate(reply, locale);
            return reply;
        } catch (ApiException e) {
            Log.http.error(ErrorCode.PCRF_API_ERROR.getMsg(locale, command, e.getMessage()), e);
            throw CyberixException.localized(ErrorCode.PCRF_API_ERROR, command, e.getMessage());
        }
    }
}
