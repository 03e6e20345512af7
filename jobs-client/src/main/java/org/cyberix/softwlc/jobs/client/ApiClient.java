package org.cyberix.softwlc.jobs.client;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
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
 * HTTP access to the jobs executor's REST API (base path e.g. http://127.0.0.1:8080). Bodies and
 * replies are JSON; a reply read as String is taken as it came.
 */
public class ApiClient {

    private final HttpClient httpClient = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private final ObjectMapper mapper = new ObjectMapper()
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private String basePath = "http://localhost:8080";

    /**
     * @param basePath base URL of the executor; a trailing "/" is dropped
     */
    public ApiClient setBasePath(String basePath) {
        this.basePath = basePath.replaceAll("/+$", "");
        return this;
    }

    public String getBasePath() {
        return basePath;
    }

    /**
     * Calls method on path and reads the reply as returnType (null for an empty reply).
     *
     * @param body  sent as JSON when not null
     * @param query pairs of parameter name and value; a pair whose value is null is left out
     * @throws ApiException on a non-2xx status or when no reply came
     */
    public <T> T invokeAPI(String method, String path, Object body, TypeReference<T> returnType, Object... query)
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
                        "Executor answered %s with HTTP %d: %s".formatted(target, response.statusCode(), response.body()));
            }
            if (response.body().isEmpty()) {
                return null;
            }
            if (returnType.getType() == String.class) {
                @SuppressWarnings("unchecked") final T text = (T) response.body();
                return text;
            }
            return mapper.readValue(response.body(), returnType);
        } catch (IOException e) {
            throw new ApiException("Executor call %s failed: %s".formatted(target, e), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ApiException("Executor call %s interrupted".formatted(target), e);
        }
    }

    /**
     * Encodes a query or path value (a space as %20).
     */
    public static String encode(Object value) {
        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8).replace("+", "%20");
    }
}
