/*
 * Jackson ObjectMapper that serializes objects with no properties as {} instead of failing.
 */
package org.cyberix.softwlc.apb.json.api.format;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

public class JsonMapper extends ObjectMapper {

    public JsonMapper() {
        configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
    }
}
