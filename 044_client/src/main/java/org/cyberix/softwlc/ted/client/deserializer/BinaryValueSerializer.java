/*
 * Writes a BinaryValue to JSON as a bare number taken from its integer value, so the field appears
 * as e.g. 1 and not as a string or an object.
 */
package org.cyberix.softwlc.ted.client.deserializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

import org.cyberix.softwlc.ted.client.utils.BinaryValue;

/**
 * Сериализатор {@link BinaryValue} в числовое значение.
 */
public class BinaryValueSerializer extends StdSerializer<BinaryValue> {

    /**
     * Jackson needs this no-argument constructor to create the serializer; it passes a null
     * handled type on to StdSerializer.
     */
    public BinaryValueSerializer() {
        this(null);
    }

    protected BinaryValueSerializer(Class<BinaryValue> t) {
        super(t);
    }

    @Override
    public void serialize(BinaryValue value, JsonGenerator gen, SerializerProvider provider) throws IOException {
        gen.writeNumber(value.getIntegerValue());
    }
}
