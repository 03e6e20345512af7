/*
 * Jackson deserializer that reads a JSON text value in the "yyyy-MM-dd HH:mm:ss" form into a
 * LocalDateTime, giving null rather than an error when the text is absent or does not match.
 */
package org.cyberix.softwlc.ted.client.deserializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Optional;

public class UniGatewayDateDeserializer extends StdDeserializer<LocalDateTime> {

    /**
     * Seconds are required and date and time are split by a space, so ISO text with a "T" between
     * them does not parse.
     */
    private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public UniGatewayDateDeserializer() {
        this(null);
    }

    public UniGatewayDateDeserializer(Class<?> vc) {
        super(vc);
    }

    @Override
    public LocalDateTime deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        String parsableDateTime = p.getText();
        try {
            return Optional.ofNullable(parsableDateTime)
                    .map(date -> LocalDateTime.parse(parsableDateTime, formatter))
                    .orElse(null);
        } catch (DateTimeParseException e) {
            return null;
        }
    }
}
