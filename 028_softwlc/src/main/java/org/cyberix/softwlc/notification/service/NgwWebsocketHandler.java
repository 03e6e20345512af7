package org.cyberix.softwlc.notification.service;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.cyberix.softwlc.notification.api.Request;
import org.cyberix.softwlc.notification.api.Response;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.service.bean.HandlerRegistry;
import org.cyberix.softwlc.notification.service.handler.RequestHandler;
import org.cyberix.softwlc.notification.service.metrics.ApiSessionMetrics;
import org.cyberix.softwlc.notification.service.object.ApiSession;
import org.cyberix.softwlc.notification.service.object.RequestContext;
import org.cyberix.softwlc.notification.service.object.RequestContextImpl;
import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.ConcurrentWebSocketSessionDecorator;
import org.springframework.web.socket.handler.TextWebSocketHandler;

/** The class handles all requests to NotificationGw with Websocket */
@Service
public class NgwWebsocketHandler extends TextWebSocketHandler implements DisposableBean {

  private static final Logger log = LoggerFactory.getLogger(NgwWebsocketHandler.class);
  private static final String API_SESSION = "apiSession";

  private final ExecutorService executorService;
  private final HandlerRegistry handlerRegistry;
  private final ApiSessionMetrics apiSessionMetrics;

  /**
   * Handler constructor
   *
   * @param handlerRegistry registry of all request handlers
   * @param apiSessionMetrics object to calculate api metrics
   * @param threads count of handling threads
   */
  public NgwWebsocketHandler(
      final HandlerRegistry handlerRegistry,
      final ApiSessionMetrics apiSessionMetrics,
      @Value("${server.threads}") final int threads) {
    this.handlerRegistry = handlerRegistry;
    // A fixed pool of server.threads workers. When all workers are busy, further requests wait in
    // the executor's queue.
    executorService = Executors.newFixedThreadPool(threads);
    this.apiSessionMetrics = apiSessionMetrics;
  }

  /** Stops the worker pool when the application context is closed. */
  @Override
  public void destroy() {
    executorService.shutdown();
  }

  /**
   * One ApiSession per connection, so that a cancel finds the request it names. Replies are sent
   * from pool threads, so sends must be serialized. Each send may block for at most 5 * 1000 =
   * 5000 ms, and up to 1024 * 1024 bytes (1 MiB) may be buffered.
   */
  @Override
  public void afterConnectionEstablished(@NotNull WebSocketSession session) {
    ConcurrentWebSocketSessionDecorator wrapper =
        new ConcurrentWebSocketSessionDecorator(session, 5 * 1000, 1024 * 1024);
    session.getAttributes().put(API_SESSION, new ApiSession(wrapper, apiSessionMetrics));
  }

  /** Cancels the requests still pending when the connection closes. */
  @Override
  public void afterConnectionClosed(@NotNull WebSocketSession session, @NotNull CloseStatus status) {
    ((ApiSession) session.getAttributes().get(API_SESSION)).close();
  }

  /**
   * Gets request as text message, takes the connection's ApiSession and pass it to {@link
   * #process(JSONObject, ApiSession)} method
   *
   * @param session session with which request was sent
   * @param message request text
   */
  @Override
  public void handleTextMessage(@NotNull WebSocketSession session, @NotNull TextMessage message) {
    ApiSession apiSession = (ApiSession) session.getAttributes().get(API_SESSION);

    // Malformed JSON is answered with an error reply carrying id 0.
    JSONObject json;
    try {
      json = new JSONObject(message.getPayload());
    } catch (JSONException e) {
      log.warn("Invalid request", e);
      apiSession.sendError(0, new NgwException("Invalid request: " + e, e));
      return;
    }
    process(json, apiSession);
  }

  /**
   * The method parses the request, finds its handler and passes it to {@link #process(Request,
   * RequestHandler, long, Map, ApiSession)}
   *
   * @param json message parsed to JSONObject
   * @param apiSession the object which encapsulates all information about user session (http or
   *     websocket)
   */
  public void process(final JSONObject json, final ApiSession apiSession) {
    // If parsing fails before the id is read, the error reply carries id 0.
    long id = 0;
    try {
      JSONObject headers = json.getJSONObject("headers");
      String method = headers.getString("method");
      Map<String, Object> headerMap = headers.toMap();
      id = headers.getLong("id");
      RequestHandler<Request<Response>, Response> requestHandler =
          handlerRegistry.getHandlerForRequest(method);
      // An unknown method becomes an exception, which the catch below turns into an error reply.
      Objects.requireNonNull(requestHandler, "No handler found for request " + method);

      JSONObject data = json.getJSONObject("data");
      Request<Response> request = requestHandler.getInstanceOfRequest(data);
      process(request, requestHandler, id, headerMap, apiSession);
    } catch (Exception e) {
      log.warn("Invalid request", e);
      apiSession.sendError(id, new NgwException("Invalid request: " + e, e));
    }
  }

  /**
   * Actual processing of request
   *
   * @param request query with method and parameters
   * @param requestHandler handler appropriate to process query
   * @param requestId query id
   * @param headers query headers
   * @param apiSession the object which encapsulates all information about user session (http or
   *     websocket)
   */
  private <RQ extends Request<RS>, RS extends Response> void process(
      RQ request,
      RequestHandler<RQ, RS> requestHandler,
      long requestId,
      Map<String, Object> headers,
      ApiSession apiSession) {
    RequestContext<RQ, RS> context =
        new RequestContextImpl<>(requestId, headers, request, apiSession, requestHandler);
    // The context is stored before the task is submitted, so it already exists when the handler
    // runs.
    apiSession.putToIdRequestContextMap(requestId, context);
    // The error reply is sent from the worker thread. Errors that are not RuntimeException are not
    // caught and stay inside the discarded Future.
    executorService.submit(
        () -> {
          try {
            requestHandler.processRequest(context);
          } catch (NgwException e) {
            log.debug("Failed to process request", e);
            // NgwException is passed to the client unchanged. Other runtime failures are wrapped
            // as an internal error.
            apiSession.sendError(requestId, e);
          } catch (RuntimeException e) {
            log.error("Failed to process request", e);
            apiSession.sendError(requestId, new NgwException("Internal error: " + e));
          }
        });
  }
}
