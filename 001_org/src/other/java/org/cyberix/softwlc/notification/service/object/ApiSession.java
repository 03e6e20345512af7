package org.cyberix.softwlc.notification.service.object;

import java.util.concurrent.ConcurrentHashMap;

import javax.websocket.Session;

import org.cyberix.softwlc.notification.api.Response;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.json.JSONObject;

/**
 * Single api session
 */
public class ApiSession
{
    private final Session session;

    /**
     * Pending requests keyed by request id; an entry lives from registration until its answer is
     * sent, it is cancelled, or the session closes.
     */
    private final ConcurrentHashMap<Long, RequestContext> idRequestContextMap = new ConcurrentHashMap<Long, RequestContext>();

    public ApiSession(Session session)
    {
        this.session = session;
    }

    /**
     * Sending response
     *
     * @param requestId request id
     * @param response response object
     */
    public void sendResponse(long requestId, Response response)
    {
        JSONObject answerObject = createResponseJson(requestId, response);
        // The entry is removed before sending, so a later close() no longer cancels a request that
        // has already been answered.
        idRequestContextMap.remove(requestId);
        sendAnswer(answerObject);
    }

    /**
     * Sending error
     *
     * @param requestId request id
     * @param ex {@link NgwException}
     */
    public void sendError(long requestId, NgwException ex)
    {
        JSONObject answerObject = createErrorJson(requestId, ex);
        idRequestContextMap.remove(requestId);
        sendAnswer(answerObject);
    }

    /**
     * Generic sending method
     */
    private void sendAnswer(JSONObject answerObject)
    {
        // Asynchronous send: this returns without waiting for delivery, and the result of the
        // write is not checked here.
        session.getAsyncRemote().sendText(answerObject.toString());
    }

    /**
     * Wrapper for accessing to RequestContext map
     *
     * @param key key of map
     * @param value value of map
     */
    public void putToIdRequestContextMap(long key, RequestContext value)
    {
        idRequestContextMap.put(key, value);
    }

    /**
     * Wrapper for accessing to RequestContext map
     *
     * @param key key of map
     * @return removed RequestContext object
     */
    public RequestContext cancelRequest(long key)
    {
        // Only drops the entry and returns it; the handler-side cancel is left to the caller, and
        // null comes back for an unknown or already answered id.
        return idRequestContextMap.remove(key);
    }

    /**
     * Close session method
     */
    public void close()
    {
        // Each context is cancelled before the map is cleared, so handlers see the cancel while
        // their entries are still present.
        for (RequestContext contextToCancel : idRequestContextMap.values())
        {
            contextToCancel.cancelRequest();
        }

        idRequestContextMap.clear();
    }

    /**
     * Creating JSON object with response
     *
     * @param id response id
     * @param response response object
     * @return full response
     */
    private JSONObject createResponseJson(long id, Response response)
    {
        // Success envelope: {"headers":{"id":..,"ok":true},"data":...}; the id lets the client
        // match the answer to its request.
        JSONObject responseHeaderObject = new JSONObject();
        responseHeaderObject.put("id", id);
        responseHeaderObject.put("ok", true);

        JSONObject messageJson = new JSONObject();
        messageJson.put("headers", responseHeaderObject);
        messageJson.put("data", response.toJson());

        return messageJson;
    }

    /**
     * Creating JSON object with error
     *
     * @param id request id
     * @param ex {@link NgwException}
     * @return full JSON object
     */
    private JSONObject createErrorJson(long id, NgwException ex)
    {
        // Error envelope uses the same headers with "ok":false and an "error" object carrying code
        // and detail, in place of "data".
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
