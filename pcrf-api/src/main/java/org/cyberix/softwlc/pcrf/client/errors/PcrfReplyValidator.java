package org.cyberix.softwlc.pcrf.client.errors;

import java.util.Locale;

import org.cyberix.softwlc.pcrf.client.model.Reply;
import org.cyberix.softwlc.pcrf.client.tools.ApiException;

/**
 * Turns an error reply of the PCRF into an exception for the caller.
 */
public final class PcrfReplyValidator {

    /** Status code of the PCRF's success reply (PcrfErrorCode.success). */
    public static final int SUCCESS_CODE = 0;

    private PcrfReplyValidator() {
    }

    /**
     * A reply without a code counts as success, as the PCRF reads its own replies. The PCRF sends
     * its message already rendered, so it is passed on as it is in any locale.
     *
     * @throws ApiException with the PCRF's code and message when the reply is an error
     */
    public static void validate(Reply reply, Locale locale) throws ApiException {
        final Integer code = reply.getCode();
        if (code != null && code != SUCCESS_CODE) {
            throw new ApiException(code, reply.getMessage());
        }
    }
}
