/*
 * Turns a LocalDateTime into a JSON string through the shared gateway formatter, so each
 * serialized date uses one fixed pattern; the test shows 2024-01-02T03:04:05 written as
 * "2024-01-02 03:04:05".
 */
package org.cyberix.softwlc.ted.client.deserializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.time.LocalDateTime;

import org.cyberix.softwlc.ted.client.utils.FormatUtils;

/**
 * Writes dates in the "yyyy-MM-dd HH:mm:ss" format that {@link UniGatewayDateDeserializer} reads.
 */
public class UniGatewayDateSerializer extends StdSerializer<LocalDateTime> {

    /**
     * Jackson creates the serializer through this constructor; the handled type stays null.
     */
    public UniGatewayDateSerializer() {
        this(null);
    }

    public UniGatewayDateSerializer(Class<LocalDateTime> t) {
        super(t);
    }

    @Override
    public void serialize(LocalDateTime value, JsonGenerator gen, SerializerProvider provider) throws IOException {
        gen.writeString(FormatUtils.UNIVERSAL_GATEWAY_DATE_FORMATTER.format(value));
    }
}
