/*
 * Provides the call method SSO commanders use for the SSO server's REST API. call checks that SSO
 * is enabled and that the settings validate, then sends the request with a bearer token from
 * getToken. On a 401 it retries with a renewed token until DEFAULT_AUTH_TOKEN_RETRY_COUNT attempts
 * are used. The token is a static field, shared by every subclass instance and changed only under
 * the class lock. send builds the URI from the config, and parse turns the answer into JSON or
 * throws a CyberixException.
 */
package org.cyberix.radius.nbi.commander.sso;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import javax.validation.ConstraintViolation;

import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.logger.Log;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.response.IResponse;
import org.cyberix.radius.nbi.object.response.NbiParameter;
import org.cyberix.radius.nbi.object.response.NbiParameterArray;
import org.cyberix.radius.nbi.service.NbiCons;
import org.cyberix.radius.nbi.storage.sso.SsoConfig;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the commanders that manage the users of the SSO server over its REST API (settings
 * sso.*): the service signs in with sso.rest.username/password and the client id and secret (form
 * POST to the token path, answer {access_token, expires_in}), then calls the user paths with the
 * bearer token; a 401 answer fetches a new token once. Users travel as JSON objects {user_id,
 * username, email, phone, description}; an error answer carries error and error_description.
 */
public abstract class SsoCommander<T extends IResponse> extends SimpleCommander<T> {
    /**
     * One HttpClient serves all subclasses; HttpClient instances are immutable and can be shared
     * between threads.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * The order of the attributes of every user that toUsers builds. Each user gets all five, even
     * when a field is absent.
     */
    private static final String[] USER_FIELDS = {NbiCons.USER_ID, NbiCons.USER_USERNAME, NbiCons.EMAIL, "phone", "description"};

    @Autowired
    protected SsoConfig config;
    /**
     * Shared across requests and instances. It is read and written only inside the synchronized
     * block of getToken.
     */
    private static String token;

    /** The answer of the SSO server to a request of the method to the path (after the server address). */
    protected Object call(String method, String path, JSONObject body) throws CyberixException {
        if (!config.isSsoEnabled()) {
            throw new CyberixException(ErrorCode.FAILED, "SSO is disabled (", NbiCons.SSO_ENABLED, ")");
        }
        // Settings are validated on every call, before any network traffic. All violations are
        // joined into one message.
        Set<ConstraintViolation<SsoConfig>> violations = config.validate();
        if (!violations.isEmpty()) {
            throw new CyberixException(ErrorCode.FAILED, "Incorrect SSO settings: ", violations.stream()
                    .map(v -> v.getPropertyPath() + " " + v.getMessage()).collect(Collectors.joining(", ")));
        }
        // attempt starts at 1, so the first try uses the cached token and every later try forces a
        // new one. Example: with a retry count of 2, a 401 on attempt 1 renews the token. The
        // answer to attempt 2 is parsed whatever its status, so a second 401 throws from parse.
        // With a count of 1 or less, the first answer is always parsed.
        for (int attempt = 1; ; attempt++) {
            HttpResponse<String> response = send(method, path, body, "Bearer " + getToken(attempt > 1));
            if (response.statusCode() != 401 || attempt >= NbiCons.DEFAULT_AUTH_TOKEN_RETRY_COUNT) {
                return parse(response);
            }
        }
    }

    /**
     * Returns the cached token unless none exists or renew is set; otherwise it signs in with the
     * password grant. The class lock stops concurrent callers from renewing at once, but it also
     * makes them wait during the whole token request.
     */
    private String getToken(boolean renew) throws CyberixException {
        synchronized (SsoCommander.class) {
            if (token != null && !renew) {
                return token;
            }
            // Map.of throws NullPointerException if any setting is null. Its iteration order is
            // not fixed, which a form body tolerates. Values are URL-encoded and keys are sent as
            // written.
            String form = Map.of("grant_type", "password", "username", config.getUsername(), "password", config.getPassword(),
                    NbiCons.CLIENT_ID, config.getClientId(), "client_secret", config.getClientSecret()).entrySet().stream()
                    .map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                    .collect(Collectors.joining("&"));
            // The token request carries no Authorization header. A status outside 2xx throws in
            // parse, and a missing access token throws from getString. In both cases the previous
            // token stays cached.
            token = ((JSONObject) parse(send("POST", config.getGetTokenPath(), form, null))).getString(NbiCons.ACCESS_TOKEN);
            return token;
        }
    }

    /**
     * body is either a JSONObject, sent as JSON, or a form string, sent as URL-encoded form data.
     * A null body sends nothing but is still labelled as form content.
     */
    private HttpResponse<String> send(String method, String path, Object body, String authorization) throws CyberixException {
        URI uri = URI.create(config.getRestServerProtocol() + "://" + config.getRestServerAddress() + ":"
                + config.getRestServerPort() + "/" + path);
        HttpRequest.Builder request = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(config.getRestServerTimeout()))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body.toString()))
                .header("Content-Type", body instanceof JSONObject ? "application/json" : "application/x-www-form-urlencoded");
        if (authorization != null) {
            request.header("Authorization", authorization);
        }
        Log.http.debug("SSO %s %s", method, uri);
        try {
            return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new CyberixException(ErrorCode.FAILED, "SSO server is not available: ", e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new CyberixException(ErrorCode.FAILED, "Interrupted");
        }
    }

    private static Object parse(HttpResponse<String> response) throws CyberixException {
        // A missing or blank body is treated as an empty object, so an answer with no content,
        // such as one to a DELETE, parses without error.
        String body = response.body() == null || response.body().isBlank() ? "{}" : response.body().trim();
        Object json;
        try {
            // Only a leading '[' selects an array. Any other text must parse as an object.
            json = body.startsWith("[") ? new JSONArray(body) : new JSONObject(body);
        } catch (JSONException e) {
            // Unparsable text is an error only for a 2xx status. For other statuses an empty
            // object stands in and the raw body is kept for the message.
            if (response.statusCode() / 100 == 2) {
                throw e;
            }
            json = new JSONObject();
        }
        if (response.statusCode() / 100 != 2) {
            JSONObject error = json instanceof JSONObject ? (JSONObject) json : new JSONObject();
            // The detail is error_description if present, else error, else the raw body. For
            // example, a 403 with an error of forbidden and no description gives forbidden as the
            // detail.
            throw new CyberixException(ErrorCode.FAILED, "SSO server answered ", response.statusCode(), ": ",
                    error.optString(NbiCons.ERROR_DESCRIPTION, error.optString(NbiCons.ERROR, body)));
        }
        return json;
    }

    /**
     * Uses UTF-8 form encoding, so a space becomes + and @ becomes %40.
     */
    protected static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** The users of an answer (a JSON array of user objects), each as its attributes. */
    protected static NbiParameterArray[] toUsers(Object answer) {
        // The cast requires a JSON array answer; an object answer throws ClassCastException.
        JSONArray users = (JSONArray) answer;
        NbiParameterArray[] result = new NbiParameterArray[users.length()];
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            NbiParameter[] attributes = new NbiParameter[USER_FIELDS.length];
            for (int j = 0; j < USER_FIELDS.length; j++) {
                // optString with a null default leaves absent fields null rather than empty. A
                // numeric id comes back in its string form.
                attributes[j] = new NbiParameter(USER_FIELDS[j], user.optString(USER_FIELDS[j], null));
            }
            result[i] = new NbiParameterArray(attributes);
        }
        return result;
    }
}
