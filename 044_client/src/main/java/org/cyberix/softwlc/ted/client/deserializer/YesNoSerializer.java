/*
 * Writes a YesNoValue to JSON as the plain string its getValue returns; in the test YesNoValue.YES
 * comes out as "Y".
 */
package org.cyberix.softwlc.ted.client.deserializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

import org.cyberix.softwlc.ted.client.utils.YesNoValue;

/**
 * Сериализатор {@link YesNoValue} в строку "Y" или "N".
 */
public class YesNoSerializer extends StdSerializer<YesNoValue> {

    /**
     * Jackson needs this no-argument constructor to create the serializer; the handled type is
     * left null.
     */
    public YesNoSerializer() {
        this(null);
    }

    protected YesNoSerializer(Class<YesNoValue> t) {
        super(t);
    }

    @Override
    public void serialize(YesNoValue value, JsonGenerator gen, SerializerProvider provider) throws IOException {
        gen.writeString(value.getValue());
    }
}
