package org.cyberix.softwlc.pcrf.client.tools;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.StringJoiner;

/**
 * HTTP access to the PCRF REST API (the PCRF's web.monitoring.port, 7070 by default). Bodies and
 * replies are JSON.
 */
public class ApiClient {

    private final HttpClient httpClient = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private final ObjectMapper mapper = new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL);
    private String basePath = "http://localhost:7070";

    /**
     * @param basePath base URL of the PCRF, e.g. http://127.0.0.1:7070; a trailing "/" is dropped
     */
    public ApiClient setBasePath(String basePath) {
        this.basePath = basePath.replaceAll("/+$", "");
        return this;
    }

    /**
     * Calls method on path and reads the JSON reply as returnType.
     *
     * @param body  sent as JSON when not null
     * @param query pairs of parameter name and value; a pair whose value is null is left out
     * @throws ApiException on a non-2xx status (its code) or when no reply came (code 0)
     */
    public <T> T invokeAPI(String method, String path, Object body, Class<T> returnType, Object... query)
            throws ApiException {
        final StringJoiner params = new StringJoiner("&", "?", "").setEmptyValue("");
        for (int i = 0; i + 1 < query.length; i += 2) {
            if (query[i + 1] != null) {
                params.add(encode(query[i]) + "=" + encode(query[i + 1]));
            }
        }
        final String target = method + " " + path;
        try {
            final HttpRequest.BodyPublisher publisher = body == null
                    ? HttpRequest.BodyPublishers.noBody()
                    : HttpRequest.BodyPublishers.ofByteArray(mapper.writeValueAsBytes(body));
            final HttpRequest request = HttpRequest.newBuilder(URI.create(basePath + path + params))
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json")
                    .method(method, publisher)
                    .build();
            final HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() / 100 != 2) {
                throw new ApiException(response.statusCode(),
                        "PCRF answered %s with HTTP %d: %s".formatted(target, response.statusCode(), response.body()));
            }
            return response.body().isBlank() ? null : mapper.readValue(response.body(), returnType);
        } catch (IOException e) {
            throw new ApiException("PCRF call %s failed: %s".formatted(target, e), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ApiException("PCRF call %s interrupted".formatted(target), e);
        }
    }

    private static String encode(Object value) {
        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
    }
}
