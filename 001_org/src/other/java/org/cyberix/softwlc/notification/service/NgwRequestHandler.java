/*
 * Turns each incoming JSON message into a typed request and runs it on a pool of ten worker
 * threads. The public process reads the headers object (id, method) and the data object, and asks
 * NgwRequestMapping for a request of that method. Parse or mapping failures are answered at once
 * through the ApiSession. The private process finds the handler in the storage held by the
 * NotificationGw singleton, records the request context in the session under its id, and hands the
 * handler call to the pool, which reports failures back to the same session.
 */
package org.cyberix.softwlc.notification.service;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.cyberix.softwlc.notification.NgwRequestMapping;
import org.cyberix.softwlc.notification.api.Request;
import org.cyberix.softwlc.notification.api.Response;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.service.bean.RequestHandlerStorage;
import org.cyberix.softwlc.notification.service.handler.RequestHandler;
import org.cyberix.softwlc.notification.service.object.ApiSession;
import org.cyberix.softwlc.notification.service.object.RequestContext;
import org.cyberix.softwlc.notification.service.object.RequestContextImpl;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class NgwRequestHandler
 */
public class NgwRequestHandler {
    private static final Logger log = LoggerFactory.getLogger(NgwRequestHandler.class);

    /**
     * Ten threads serve requests from every session that shares this handler; further tasks wait
     * in the pool's queue.
     */
    private final ExecutorService executorService = Executors.newFixedThreadPool(10);
    private final NgwRequestMapping requestMapping = new NgwRequestMapping();

    /**
     * Конструктор для NgwRequestHandler
     *
     */
    public NgwRequestHandler() {
    }

    /**
     * обработаем запрос
     *
     * @param jsonObject {@link JSONObject}
     * @param apiSession {@link ApiSession}
     */
    public void process(JSONObject jsonObject, ApiSession apiSession) {
        // Stays 0 when parsing fails before the id is read, so the error reply for a message
        // without a readable headers object or id carries id 0.
        long id = 0;
        Map<String, Object> headers;
        Request<?> request;
        try {
            JSONObject requestHeadersObject = jsonObject.getJSONObject("headers");
            headers = requestHeadersObject.toMap();
            id = requestHeadersObject.getLong("id");
            String method = requestHeadersObject.getString("method");
            request = requestMapping.createRequest(method, jsonObject.getJSONObject("data"));
        } catch (NgwException e) {
            log.warn("Invalid request", e);
            apiSession.sendError(id, e);
            return;
        } catch (RuntimeException e) {
            log.warn("Invalid request", e);
            apiSession.sendError(id, new NgwException("Invalid request: " + e.toString(), e));
            return;
        }
        process(request, id, headers, apiSession);
    }

    /**
     * Process.
     *
     * @param request requestObject
     * @param requestId requestId
     * @param headers headers
     * @param apiSession apiSession {@link ApiSession}
     * @param <RQ> параметр
     * @param <RS> параметр
     */
    private <RQ extends Request<RS>, RS extends Response> void  process(RQ request, long requestId, Map<String, Object> headers, ApiSession apiSession) {
        RequestHandlerStorage requestHandlerStorage = NotificationGw.getInstance().getRequestHandlerStorage();
        RequestHandler<RQ, RS> requestHandler = requestHandlerStorage.getHandlerForRequest(request);
        RequestContext<RQ, RS> context = new RequestContextImpl<>(requestId, headers, request, apiSession, requestHandler);
        // The context is stored under the request id before the task is queued, so it is already
        // in the session's map when the handler starts.
        apiSession.putToIdRequestContextMap(requestId, context);
        executorService.submit(() -> {
            try {
                requestHandler.processRequest(context);
            } catch (NgwException e) {
                log.debug("Failed to process request", e);
                apiSession.sendError(requestId, e);
            } catch (RuntimeException e) {
                log.error("Failed to process request", e);
                apiSession.sendError(requestId, new NgwException("Internal error: " + e.toString()));
            }
        });
    }
}
