/*
 * Wraps one WebSocket session, tracks its pending requests by id, and writes each answer as a JSON
 * text message. A reply removes the request's context before sending, and close cancels every
 * context still pending. Sends go through one synchronized method, so messages from different
 * threads are written one at a time.
 */
package org.cyberix.softwlc.notification.service.object;

import java.util.concurrent.ConcurrentHashMap;

import org.cyberix.softwlc.notification.api.Response;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.service.metrics.ApiSessionMetrics;
import org.json.JSONObject;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;

public class ApiSession {
    private final WebSocketSession session;

    /**
     * Pending requests by id; entries are added by putToIdRequestContextMap and removed by a
     * reply, cancelRequest or close.
     */
    private final ConcurrentHashMap<Long, RequestContext<?, ?>> idRequestContextMap;

    private final ApiSessionMetrics metrics;

    public ApiSession(WebSocketSession session, ApiSessionMetrics metrics) {
        idRequestContextMap = new ConcurrentHashMap<>();

        this.session = session;
        this.metrics = metrics;
    }

    /**
     * The response is counted before the send, so a send that fails is still counted as a
     * response.
     */
    public void sendResponse(long requestId, Response response) {
        metrics.incrementResponse();

        JSONObject answerObject = createResponseJson(requestId, response);

        // The context is removed even if the send below then fails.
        idRequestContextMap.remove(requestId);

        sendAnswer(answerObject);
    }

    public void sendError(long requestId, NgwException ex) {
        metrics.incrementError(ex.getCode().name());

        JSONObject answerObject = createErrorJson(requestId, ex);

        idRequestContextMap.remove(requestId);

        sendAnswer(answerObject);
    }

    /**
     * A send failure is counted under the exception message and rethrown unchecked, so the caller
     * sees it.
     */
    private synchronized void sendAnswer(JSONObject answerObject) {
        try {
            session.sendMessage(new TextMessage(answerObject.toString()));
        } catch (Exception e) {
            metrics.incrementWebsocketFailure(e.getMessage());
            throw new RuntimeException(e);
        }
    }

    public void putToIdRequestContextMap(long key, RequestContext<?, ?> value) {
        idRequestContextMap.put(key, value);
    }

    public RequestContext<?, ?> cancelRequest(long key) {
        return idRequestContextMap.remove(key);
    }

    public void close() {
        for (RequestContext<?, ?> contextToCancel : idRequestContextMap.values()) {
            contextToCancel.cancelRequest();
        }
        idRequestContextMap.clear();
    }

    /**
     * For request id 7 this builds {"headers":{"id":7,"ok":true},"data":...}, with data taken from
     * response.toJson().
     */
    private JSONObject createResponseJson(long id, Response response) {
        JSONObject responseHeaderObject = new JSONObject();

        responseHeaderObject.put("id", id);
        responseHeaderObject.put("ok", true);

        JSONObject messageJson = new JSONObject();
        messageJson.put("headers", responseHeaderObject);
        messageJson.put("data", response.toJson());
        return messageJson;
    }

    /**
     * Uses the same headers with ok false, and an "error" object holding the exception's code and
     * message in place of data.
     */
    private JSONObject createErrorJson(long id, NgwException ex) {
        JSONObject responseHeaderObject = new JSONObject();

        responseHeaderObject.put("id", id);
        responseHeaderObject.put("ok", false);

        JSONObject errorObject = new JSONObject();
        errorObject.put("code", ex.getCode());
        errorObject.put("detail", ex.getMessage());

        JSONObject messageJson = new JSONObject();
        messageJson.put("headers", responseHeaderObject);
        messageJson.put("error", errorObject);
        return messageJson;
    }
}
