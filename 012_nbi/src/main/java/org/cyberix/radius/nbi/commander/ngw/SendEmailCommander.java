/*
 * Relays an e-mail request to the notification gateway as JSON over the JDK HttpClient and maps
 * the outcome. A connection failure or an interruption throws CyberixException with FAILED. A
 * status outside 2xx returns a FAILED response with the gateway's message, and a 2xx status
 * returns an empty NgwResponse.
 */
package org.cyberix.radius.nbi.commander.ngw;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.logger.Log;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.ngw.NgwResponse;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.service.NbiCons;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Sends an e-mail through the notification gateway (SendEmailRequest): EMAIL, SUBJECT and the text
 * VALUE go as {to, subject, message} to POST /email of the gateway at ngw.url. A refusal of the
 * gateway comes back as FAILED with its message.
 */
@Component
@Lazy
public class SendEmailCommander extends SimpleCommander<NgwResponse> {
    /**
     * One client is shared by all requests and has a 10-second connect timeout; each request also
     * carries its own 30-second timeout.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    @Value("${" + NbiCons.PAR_NGW_URL + ":" + NbiCons.PAR_NGW_URL_DEF + "}")
    private String ngwUrl;

    @Override
    public NgwResponse handle(INbiRequest request) throws CyberixException {
        JSONObject body = new JSONObject();
        body.put("to", request.getStringParam(NbiRequestKey.EMAIL, ErrorCode.PARAM_NOT_SPECIFIED, null, true));
        // SUBJECT and VALUE default to empty strings when absent.
        body.put("subject", request.getStringParam(NbiRequestKey.SUBJECT, ""));
        body.put("message", request.getStringParam(NbiRequestKey.VALUE, ""));
        // Trailing slashes are stripped from ngw.url before "/email" is appended, so a URL ending
        // in "/" or "//" still gives a single slash.
        HttpRequest post = HttpRequest.newBuilder(URI.create(ngwUrl.replaceAll("/+$", "") + "/email"))
                .timeout(Duration.ofSeconds(30)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
        HttpResponse<String> response;
        try {
            response = HTTP.send(post, HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            Log.http.error("Notification gateway %s is not available", ngwUrl, e);
            throw new CyberixException(ErrorCode.FAILED, "Notification gateway is not available: ", e.getMessage());
        } catch (InterruptedException e) {
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // for code further up the stack.
            Thread.currentThread().interrupt();
            throw new CyberixException(ErrorCode.FAILED, "Interrupted");
        }
        // Integer division by 100 keeps the hundreds digit, so 200 to 299 pass and e.g. 404 or 503
        // lead to the failure response.
        if (response.statusCode() / 100 != 2) {
            String answer = response.body();
            // A body that starts with "{" gives its "message" field, or the whole body when that
            // field is missing. Any other body, null included, is quoted as it is.
            String message = answer != null && answer.trim().startsWith("{") ? new JSONObject(answer).optString("message", answer) : answer;
            return new NgwResponse(new NbiResponse(ErrorCode.FAILED, "Notification gateway answered " + response.statusCode() + ": " + message));
        }
        return new NgwResponse();
    }
}
