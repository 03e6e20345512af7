/*
 * Checks that a check-in request writes its gateway-specific values in wire form and reads back
 * equal: the date in the space-separated pattern, the yes/no flag as "Y", the binary flag as bare
 * 1.
 */
package org.cyberix.softwlc.ted.client.entity.request;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDateTime;

import org.cyberix.softwlc.ted.client.utils.BinaryValue;
import org.cyberix.softwlc.ted.client.utils.YesNoValue;
import org.junit.jupiter.api.Test;

class CheckInRequestTest {

    @Test
    void gatewayValuesKeepTheirWireFormat() throws Exception {
        var request = CheckInRequest.createCheckInRequest("h1", "101", "Smith", "John", "R1");
        request.setArrivalDate(LocalDateTime.of(2024, 1, 2, 3, 4, 5));
        request.setRoomShare(YesNoValue.YES);
        request.setNoPost(BinaryValue.ONE);
        var mapper = new ObjectMapper();

        String json = mapper.writeValueAsString(request);
        assertTrue(json.contains("\"arrivalDate\":\"2024-01-02 03:04:05\""), json);
        // The match includes the comma, so roomShare must be written directly before nopost;
        // reordering the properties fails this check.
        assertTrue(json.contains("\"roomShare\":\"Y\",\"nopost\":1"), json);
        // Equality after the round trip requires each custom value to be read back from its wire
        // form.
        assertEquals(request, mapper.readValue(json, CheckInRequest.class));
    }
}
