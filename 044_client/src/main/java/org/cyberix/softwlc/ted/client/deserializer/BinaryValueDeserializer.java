/*
 * Turns a JSON number into a BinaryValue by passing its int value to BinaryValue.getByValue.
 */
package org.cyberix.softwlc.ted.client.deserializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

import org.cyberix.softwlc.ted.client.utils.BinaryValue;

/**
 * Десериализатор {@link BinaryValue} из числового значения.
 */
public class BinaryValueDeserializer extends StdDeserializer<BinaryValue> {

    public BinaryValueDeserializer() {
        // Jackson needs this no-argument constructor to build the deserializer from a
        // @JsonDeserialize annotation.
        this(null);
    }

    protected BinaryValueDeserializer(Class<?> vc) {
        super(vc);
    }

    @Override
    public BinaryValue deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        // This fails on a non-numeric token. intValue() truncates decimals, so 1.9 is looked up as
        // 1.
        Number number = p.getNumberValue();

        return BinaryValue.getByValue(number.intValue());
    }
}
