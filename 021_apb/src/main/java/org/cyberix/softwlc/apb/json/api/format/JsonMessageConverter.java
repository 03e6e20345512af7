/*
 * Spring HTTP converter that reads and writes org.json JSONObject bodies as application/json in
 * UTF-8. Writing pretty-prints with a trailing newline. Reading loads the whole body as one string
 * and parses it.
 */
package org.cyberix.softwlc.apb.json.api.format;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.AbstractHttpMessageConverter;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.converter.HttpMessageNotWritableException;

public class JsonMessageConverter extends AbstractHttpMessageConverter<JSONObject> {
    /**
     * Written after each body so the output ends with a newline.
     */
    private static final byte[] LINE_FEED = {'\n'};

    public JsonMessageConverter() {
        this.setSupportedMediaTypes(Collections.singletonList(MediaType.APPLICATION_JSON));
    }

    @Override
    protected boolean supports(Class<?> clazz) {
        // Matches only JSONObject itself; a subclass type is not handled by this converter.
        return JSONObject.class.equals(clazz);
    }

    @Override
    protected void writeInternal(JSONObject jsonObject, HttpOutputMessage outputMessage)
            throws IOException, HttpMessageNotWritableException {
        OutputStream body = outputMessage.getBody();
        // toString(2) indents nested levels by two spaces.
        body.write(jsonObject.toString(2).getBytes(StandardCharsets.UTF_8));
        body.write(LINE_FEED);
    }

    @Override
    protected JSONObject readInternal(Class<? extends JSONObject> clazz, HttpInputMessage inputMessage)
            throws IOException, HttpMessageNotReadableException {
        String content = IOUtils.toString(inputMessage.getBody(), StandardCharsets.UTF_8);
        // Malformed or empty content makes the JSONObject constructor throw a JSONException.
        return new JSONObject(content);
    }
}
