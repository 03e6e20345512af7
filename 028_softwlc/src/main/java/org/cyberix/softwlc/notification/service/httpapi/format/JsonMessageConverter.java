/*
 * Lets Spring MVC read application/json request bodies into an org.json JSONObject and write
 * returned JSONObjects back as JSON. Only the exact JSONObject type is accepted. Controller
 * methods that take or return JSONObject, such as the HTTP API endpoints, are served through these
 * read and write paths.
 */
package org.cyberix.softwlc.notification.service.httpapi.format;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.AbstractHttpMessageConverter;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.converter.HttpMessageNotWritableException;

/**
 * Converter for json objects.
 * Serialize and deserialize given object with {@link JSONObject}.
 * If object requested isn't json then converter use other.
 */
public class JsonMessageConverter extends AbstractHttpMessageConverter<JSONObject> {

    private static final byte[] LINE_FEED = {'\n'};

    public JsonMessageConverter() {
        setSupportedMediaTypes(Collections.singletonList(MediaType.APPLICATION_JSON));
    }

    @Override
    protected boolean supports(@NotNull Class<?> clazz) {
        // This is an exact class match, so subclasses of JSONObject are not handled by this
        // converter.
        return JSONObject.class.equals(clazz);
    }

    @Override
    protected void writeInternal(JSONObject jsonObject, HttpOutputMessage outputMessage)
            throws IOException, HttpMessageNotWritableException {

        OutputStream body = outputMessage.getBody();
        // Output is pretty-printed with two-space indentation, encoded as UTF-8 and followed by
        // one newline.
        body.write(jsonObject.toString(2).getBytes(StandardCharsets.UTF_8));
        body.write(LINE_FEED);
    }

    @Override
    @NotNull
    protected JSONObject readInternal(@NotNull Class<? extends JSONObject> clazz,
                                      HttpInputMessage inputMessage)
            throws IOException, HttpMessageNotReadableException {
        // The whole body is read into memory as UTF-8 before parsing, and malformed JSON makes the
        // JSONObject constructor throw.
        String content = IOUtils.toString(inputMessage.getBody(), StandardCharsets.UTF_8);
        return new JSONObject(content);
    }
}
