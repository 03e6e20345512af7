package org.cyberix.softwlc.pcrf.client.errors;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.cyberix.softwlc.pcrf.client.model.Reply;
import org.cyberix.softwlc.pcrf.client.tools.ApiException;

/**
 * Turns an error reply of the PCRF into an exception for the caller.
 */
public final class PcrfReplyValidator {

    /** Status code of the PCRF's success reply (PcrfErrorCode.success). */
    public static final int SUCCESS_CODE = 0;
    /** Status code of a session the NAS disconnected (PcrfErrorCode.disconnected). */
    public static final int DISCONNECTED_CODE = 18;

    private PcrfReplyValidator() {
    }

    /**
     * A reply without a code counts as success, as the PCRF reads its own replies. The PCRF sends
     * its message already rendered, so it is passed on as it is in any locale. A disconnect's data
     * holds the status of each session: one the NAS did not disconnect (a NAK, no answer) makes the
     * reply an error.
     *
     * @throws ApiException with the PCRF's code and message when the reply or a session is an error
     */
    public static void validate(Reply reply, Locale locale) throws ApiException {
        final Integer code = reply.getCode();
        if (code != null && code != SUCCESS_CODE) {
            throw new ApiException(code, reply.getMessage());
        }
        if (reply.getData() instanceof List<?> data) {
            for (Object item : data) {
                if (item instanceof Map<?, ?> status && status.get("code") instanceof Integer c
                        && c != SUCCESS_CODE && c != DISCONNECTED_CODE) {
                    throw new ApiException(c, String.valueOf(status.get("message")));
                }
            }
        }
    }
}
