/*
 * WebSocket client for the notification gateway. It connects lazily on the first send and encodes
 * each request as JSON with an id, method and application header plus the request data. It keeps
 * pending requests by id until a reply, a send failure, a cancel or a session close finishes them,
 * then hands the result to each request's callback. sendSyncRequest wraps this asynchronous path
 * in a future with a timeout. Once close() runs, the client cannot connect again.
 */
package org.cyberix.softwlc.notification.client;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.DeploymentException;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.eclipse.jetty.websocket.jsr356.ClientContainer;
import org.cyberix.softwlc.notification.StatusCode;
import org.cyberix.softwlc.notification.NgwRequestMapping;
import org.cyberix.softwlc.notification.WSConstants;
import org.cyberix.softwlc.notification.api.Request;
import org.cyberix.softwlc.notification.api.Response;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.general.CancelRequest;
import org.cyberix.softwlc.notification.util.Protocol;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NgwClient {
  private static final Logger logger = LoggerFactory.getLogger(NgwClient.class);

  /**
   * Pending contexts by request id. The sending thread, the message handler, the send-completion
   * callback, cancelRequest and onClose all use it, and each path takes the context out when it
   * finishes a request.
   */
  private final ActiveRequestStorage activeRequests = new ActiveRequestStorage();

  private final NgwClientEndpoint endpoint;
  private final URI endpointURI;
  private final ClientContainer container;

  /**
   * Starts at 1 and also numbers cancel requests. Being atomic, it gives concurrent senders
   * distinct ids.
   */
  private final AtomicLong nextRequestId = new AtomicLong(1);

  /**
   * Bounds how long sendSyncRequest waits; setSyncRequestTimeout keeps it at 1 or more.
   */
  private  int syncRequestTimeout = 120; // seconds
  /**
   * The handlers start as no-ops so the endpoint can run them without null checks.
   */
  private Runnable closeSessionHandler = () -> {
  };
  private Runnable openSessionHandler = () -> {
  };
  private Runnable errorHandler = () -> {};


  /**
   * Volatile because connectToServer replaces the session while other threads read it to send.
   */
  private volatile Session session;
  private volatile boolean closed;

  public NgwClient(String ngwHost, int ngwPort, String applicationName) {
    try {
      endpointURI = new URI("ws", null, ngwHost, ngwPort, "/notif_gw", null, null);
    } catch (URISyntaxException e) {
      logger.error("Failed to create URI", e);
      throw new RuntimeException(e);
    }

    endpoint = new NgwClientEndpoint(applicationName);
    container = new ClientContainer();
    try {
      // The container is started once here and stopped only by close().
      container.start();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }


  public void connectToServer() throws NgwException {
    if (closed) {
      throw new IllegalStateException("Can`t connect because NgwClient is closed");
    }

    try {
      Protocol subprotocol =
          new Protocol("cyberix-ngw-api", NgwClient.class.getPackage().getSpecificationVersion());

      final ClientEndpointConfig config = ClientEndpointConfig.Builder.create()
          .preferredSubprotocols(Collections.singletonList(subprotocol.toString()))
          .build();

      session = container.connectToServer(endpoint, config, endpointURI);

      // Under JSR 356, an empty string comes back when no subprotocol was agreed. Any mismatch
      // closes the new session and fails the connect.
      if (!session.getNegotiatedSubprotocol().equals(subprotocol.toString())) {
        session.close();
        throw new NgwException("Protocol is not supported by the server: " + subprotocol);
      }

      // The reply handler is attached only after the subprotocol check passes.
      session.addMessageHandler(new MessageHandler.Whole<String>() {
        @Override
        public void onMessage(String message) {
          logger.debug("received message {}", message);
          NgwClient.this.processResponse(message);
        }
      });
    } catch (DeploymentException | IOException e) {
      // Closes any partly opened session. If that close throws, its NgwException replaces the
      // original one.
      disconnect();
      throw new NgwException(e);
    }
    // Runs only after a successful connect.
    openSessionHandler.run();
  }

  public <RQ extends Request<RS>, RS extends Response> RequestContext<RQ>
  sendRequest(RQ request, @Nullable ResponseCallback<RQ, RS> answerHandler) throws NgwException {

    // Synchronized so concurrent senders open a single session instead of each opening one.
    synchronized (this) {
      if (session == null || !session.isOpen()) {
        connectToServer();
      }
    }

    long requestId = nextRequestId.getAndIncrement();

    RequestContextImpl<RQ, RS> requestContext = new RequestContextImpl<>(this, requestId, request,
        answerHandler);
    // The context is registered before the message goes out, so a fast reply can already find it
    // by id.
    requestContext.setState(RequestContext.State.PROCESSING);
    activeRequests.putContext(requestContext);

    // The write is asynchronous, so this returns before the send completes. A failed write reaches
    // the callback as an error.
    endpoint.sendMessage(requestId, request, session);

    return requestContext;
  }

  public NgwClient setSyncRequestTimeout(int timeoutSeconds) {
    if (timeoutSeconds < 1) {
      throw new IllegalArgumentException("Minimum timeout is 1 second");
    }
    syncRequestTimeout = timeoutSeconds;
    return this;
  }

  public <RQ extends Request<RS>, RS extends Response> RS sendSyncRequest(RQ request)
      throws NgwException {

    CompletableFuture<ResponseContext<RQ, RS>> resultFuture = new CompletableFuture<>();

    // The callback completes the future with either a response or an error context, never
    // exceptionally.
    RequestContext<RQ> context = sendRequest(request, resultFuture::complete);
    ResponseContext<RQ, RS> result;
    try {
      result = resultFuture.get(syncRequestTimeout, TimeUnit.SECONDS);
    } catch (ExecutionException e) {
      logger.error("Failed to get result", e);
      Throwable cause = e.getCause();
      throw cause instanceof NgwException ? (NgwException) cause : new NgwException(cause);
    } catch (TimeoutException e) {
      // Removes the request, sends a cancel to the server and gives the callback a REQUEST_TIMEOUT
      // error, which completes a future no one is waiting on anymore.
      context.cancel(StatusCode.REQUEST_TIMEOUT);
      logger.error("Failed to get result", e);
      throw new NgwException(StatusCode.FAILED, "Timeout executing synchronous request");
    } catch (InterruptedException e) {
      // A null code sends the cancel but gives the callback no error.
      context.cancel(null);
      logger.error("Failed to get result", e);
      throw new NgwException(e);
    }
    // Server errors and send or session failures are thrown as the NgwException carried by the
    // context.
    if (result.isOk()) {
      return result.getResponse();
    } else {
      throw result.getError();
    }
  }

  private void processResponse(String message) {
    // Expects {"headers":{"id":n,"ok":b}} plus either "data" or "error" with "code" and an
    // optional "detail". A missing key makes org.json throw JSONException out of the message
    // handler.
    JSONObject jsonObject = new JSONObject(message);
    JSONObject headersObject = jsonObject.getJSONObject("headers");

    long id = headersObject.getLong("id");


    RequestContextImpl<?, ?> requestContext = activeRequests.takeContext(id);

    // Replies that arrive after a timeout, cancel or session close land here, because their
    // context was already taken.
    if (requestContext == null) {
      logger.warn("Received response to unknown request id {}", id);
      return;
    }
    requestContext.setState(RequestContext.State.COMPLETED);
    boolean ok = headersObject.getBoolean("ok");
    if (!ok) {
      JSONObject errorObject = jsonObject.getJSONObject("error");
      // The code must match a StatusCode constant name, otherwise getEnum throws JSONException.
      StatusCode code = errorObject.getEnum(StatusCode.class, "code");
      // optString gives an empty string when "detail" is absent.
      String detail = errorObject.optString("detail");
      NgwException error = new NgwException(code, detail);
      requestContext.handleError(error);
    } else {
      JSONObject responseData = jsonObject.getJSONObject("data");
      callResponseHandler(requestContext, responseData);
    }
  }

  /**
   * This generic method captures the wildcard context's RQ and RS, so the response that
   * createResponse returns can be passed to handleResponse with matching types.
   */
  private <RQ extends Request<RS>, RS extends Response> void callResponseHandler(RequestContextImpl<RQ, RS> reqContext,
                                                                                 JSONObject respData) {
    RQ request = reqContext.getRequest();
    RS response = request.createResponse(respData);
    reqContext.handleResponse(response);
  }

  public void setCloseSessionHandler(@Nonnull Runnable runnable) {
    // Null is rejected here, while the other handler setters store what they are given.
    closeSessionHandler = Objects.requireNonNull(runnable);
  }

  /**
   * Set handler of session open event
   * @param runnable a handler
   */
  public void setOpenSessionHandler(@Nonnull Runnable runnable) {
    openSessionHandler = runnable;
  }

  /**
   * Only closes the session and leaves closed false, so a later send reconnects. The endpoint's
   * onClose fails the pending requests.
   */
  public void disconnect() throws NgwException {
    try {
      if (session != null) {
        session.close();
      }
    } catch (IOException e) {
      logger.error("Failed to disconnect", e);
      throw new NgwException(StatusCode.SYSTEM_ERROR, e, "IOException while closing endpoint.");
    }
  }

  public void close() throws NgwException {
    // closed is set first, so a repeat call returns at once even if this call throws.
    if (!closed) {
      closed = true;
      disconnect();
      try {
        container.stop();
      } catch (Exception e) {
        logger.error("Failed to stop", e);
        throw new NgwException(e);
      }
    }
  }

  void cancelRequest(long requestId, StatusCode code) {
    // Acts only while the request is still pending; an answered or already canceled request sends
    // nothing.
    RequestContextImpl<?, ?> requestContext = activeRequests.takeContext(requestId);
    if (requestContext != null) {
      CancelRequest request = new CancelRequest(requestId);
      // The cancel gets a fresh id and no context, so its own reply is logged as an unknown id.
      long idOfCancelRequest = nextRequestId.getAndIncrement();
      endpoint.sendMessage(idOfCancelRequest, request, session);
      if (code != null) {
        requestContext.handleError(new NgwException(code));
      }
    }
  }

  public void setErrorHandler(Runnable errorHandler) {
    this.errorHandler = errorHandler;
  }

  /**
   * Inner class, so it shares activeRequests and the handlers with the client.
   */
  private class NgwClientEndpoint extends Endpoint {
    private final NgwRequestMapping requestMapping = new NgwRequestMapping();
    private final String application;

    NgwClientEndpoint(String application) {
      this.application = Objects.requireNonNull(application, "application");
    }

    public <RS extends Response, RQ extends Request<RS>> void sendMessage(long requestId,
                                                                          RQ request,
                                                                          Session session) {
      String message = encodeRequest(requestId, request);
      // On a failed send the context is taken, if it is still pending, and given the send
      // exception.
      session.getAsyncRemote().sendText(message, result -> {
        if (!result.isOK()) {
          RequestContextImpl<?, ?> failedContext = activeRequests.takeContext(requestId);
          if (failedContext != null) {
            failedContext.handleError(new NgwException(result.getException()));
          }
        }
      });
    }


    @Override
    public void onOpen(final Session session, EndpointConfig config) {
      String sessionId = session.getId();
      // Sets the largest text message accepted on this session to WSConstants.MAX_MESSAGE_SIZE.
      session.setMaxTextMessageBufferSize(WSConstants.MAX_MESSAGE_SIZE);
      logger.debug("open session with id {}", sessionId);
    }

    @Override
    public void onClose(final Session session, CloseReason closeReason) {
      logger.info(String.format("Session %s close because of %s",
          session.getId(), closeReason));
      // Requests still pending get no reply on this session, so each fails now instead of waiting.
      for (RequestContextImpl<?, ?> pending : activeRequests.takeAll()) {
        pending.handleError(new NgwException(StatusCode.SESSION_ERROR, "Session closed: ", closeReason));
      }
      // Runs after every pending request has been failed.
      closeSessionHandler.run();
    }

    @Override
    public void onError(Session session, Throwable t) {
      logger.error(String.format("Failed! Error with code: %s %s and reason: %s",
          StatusCode.SESSION_ERROR.getCode(), StatusCode.SESSION_ERROR, t));
      // Only logs and runs the handler. Pending requests stay until a reply arrives or the session
      // closes.
      errorHandler.run();
    }


    private String encodeRequest(long requestId, Request<?> request) {
      JSONObject headerObject = new JSONObject();
      headerObject.put("id", requestId);
      // requestMapping chooses the method name from the request.
      headerObject.put("method", requestMapping.getMethodName(request));
      headerObject.put("application", application);

      JSONObject messageJson = new JSONObject();
      messageJson.put("headers", headerObject);
      messageJson.put("data", request.toJson());

      return messageJson.toString();
    }
  }
}
