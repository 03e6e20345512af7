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
        PcrfReplyValidator.validate(reply("{\"message\":\"done\"}"), Locale.ENGLISH);
    }
}
