/*
 * Jackson deserializer that turns a JSON value's text into a YesNoValue by handing it to
 * YesNoValue.getByValue.
 */
package org.cyberix.softwlc.ted.client.deserializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

import org.cyberix.softwlc.ted.client.utils.YesNoValue;

public class YesNoDeserializer extends StdDeserializer<YesNoValue> {

    public YesNoDeserializer() {
        this(null);
    }

    protected YesNoDeserializer(Class<?> vc) {
        super(vc);
    }

    @Override
    public YesNoValue deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        String value = p.getText();
        // What an unrecognised string yields is decided by getByValue alone; no fallback is
        // applied here.
        return YesNoValue.getByValue(value);
    }
}
