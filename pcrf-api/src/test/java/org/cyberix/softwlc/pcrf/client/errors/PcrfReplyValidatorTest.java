/*
 * Checks that PcrfReplyValidator turns a non-zero reply code, or a refused session in a
 * disconnect's data, into an ApiException with that code and message, and lets other replies pass.
 */
package org.cyberix.softwlc.pcrf.client.errors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Locale;

import org.cyberix.softwlc.pcrf.client.model.Reply;
import org.cyberix.softwlc.pcrf.client.tools.ApiException;
import org.junit.jupiter.api.Test;

class PcrfReplyValidatorTest {

    private static Reply reply(String json) throws Exception {
        return new ObjectMapper().readValue(json, Reply.class);
    }

    @Test
    void errorReplyBecomesApiExceptionAndSuccessPasses() throws Exception {
        final ApiException e = assertThrows(ApiException.class, () -> PcrfReplyValidator.validate(
                reply("{\"key\":\"subnetNotFound\",\"code\":7,\"message\":\"Subnet not found\",\"args\":[]}"),
                Locale.ENGLISH));
        assertEquals(7, e.getCode());
        assertEquals("Subnet not found", e.getMessage());

        PcrfReplyValidator.validate(reply("{\"code\":0,\"message\":\"OK\"}"), Locale.ENGLISH);
        // A reply with no code counts as success, so this call must not throw.
        PcrfReplyValidator.validate(reply("{\"message\":\"done\"}"), Locale.ENGLISH);
    }

    @Test
    void disconnectFailsWhenTheNasRefusedASession() throws Exception {
        // Code 18 (disconnected) is skipped, so the loop reaches code 45 and throws with it; the
        // first session that is neither 0 nor 18 decides the exception.
        final ApiException e = assertThrows(ApiException.class, () -> PcrfReplyValidator.validate(reply("{\"code\":0,\"data\":["
                + "{\"code\":18,\"key\":\"disconnected\",\"message\":\"Disconnected s1\"},"
                + "{\"code\":45,\"key\":\"notDisconnected\",\"message\":\"Not disconnected s2\"}]}"), Locale.ENGLISH));
        assertEquals(45, e.getCode());
        assertEquals("Not disconnected s2", e.getMessage());

        // A data list whose only session has code 18 passes.
        PcrfReplyValidator.validate(reply("{\"code\":0,\"data\":[{\"code\":18,\"message\":\"Disconnected s1\"}]}"), Locale.ENGLISH);
    }
}
