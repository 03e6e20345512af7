/*
 * Serves the "/broadcast" WebSocket path with one instance shared by all connections, so
 * per-connection state is kept in each session's user properties. On open it sets limits, wraps
 * the session in a ServiceSession registered with ApplicationContext, and stores a pong handler
 * and a roaming handler keyed by class name. Incoming text fragments and pongs are routed to those
 * handlers. Close removes the session from the context and logs its address, and errors are passed
 * to the context.
 */
package org.cyberix.softwlc.apb.service;

import java.net.InetSocketAddress;

import javax.websocket.CloseReason;
import javax.websocket.MessageHandler;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.PongMessage;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.cyberix.softwlc.apb.encoder.TextMessageEncoder;
import org.cyberix.softwlc.apb.handler.PongMessageHandler;
import org.cyberix.softwlc.apb.handler.RoamingMessageHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WebSocket endpoint for AP communication.
 */
@ServerEndpoint(value = "/broadcast",
    encoders = TextMessageEncoder.class,
    configurator = APBServiceConfigurator.class
)
public class APBServiceEndpoint {
  private static final Logger logger = LoggerFactory.getLogger(APBServiceEndpoint.class);

  private final ApplicationContext context = ApplicationContext.getInstance();

  private final int maxTextMessageBufferSize;

  public APBServiceEndpoint(int maxTextMessageBufferSize) {
    this.maxTextMessageBufferSize = maxTextMessageBufferSize;
  }

  @OnOpen
  public void onOpen(Session session) {
    session.setMaxTextMessageBufferSize(maxTextMessageBufferSize);
    // An idle timeout of 0 turns off the container's idle disconnect for this session.
    session.setMaxIdleTimeout(0);

    final ServiceSession serviceSession = new ServiceSession(session);
    context.putSession(serviceSession);

    // Only sessions still open are counted, including the one just added, so the figure can be
    // lower than the size of the session map.
    final long sessionCount = context.getSessions().values().stream().filter(ServiceSession::isOpen).count();

    logger.info("Established session with: {}; id: {}; protocol version: {}; total sessions: {}",
        serviceSession.getRemoteAddress(), session.getId(), session.getProtocolVersion(), sessionCount);

    // The ServiceSession must exist before the handlers, because both are built around it and the
    // message callbacks look them up from the session properties.
    this.setHandler(new PongMessageHandler(serviceSession), session);
    this.setHandler(new RoamingMessageHandler(serviceSession), session);
  }

  @OnMessage
  public void onMessage(final String message, boolean last, final Session session) {
    // Text may arrive in fragments; last is false for every fragment except the final one, and the
    // handler receives both.
    this.getHandler(RoamingMessageHandler.class, session).onMessage(message, last);
  }

  @OnMessage
  public void onMessage(PongMessage message, Session session) {
    this.getHandler(PongMessageHandler.class, session).onMessage(message);
  }

  @OnClose
  public void onClose(Session session, CloseReason closeReason) {
    context.removeSession(session);

    // Reads the address the configurator stored during the handshake.
    final InetSocketAddress socketAddress = (InetSocketAddress) session.getUserProperties()
        .get("javax.websocket.endpoint.remoteAddress");
    // Throws NullPointerException if the address was never set; an unresolved host falls back to
    // its host string.
    final String ip = socketAddress.getAddress() != null
        ? socketAddress.getAddress().getHostAddress() : socketAddress.getHostString();

    logger.info("Closing session with: {}; id: {}; reason: {}; code: {}",
        ip, session.getId(), closeReason.getReasonPhrase(), closeReason.getCloseCode());
  }

  @OnError
  public void onError(Session session, Throwable thr) {
    context.onError(session, thr);
  }

  /**
   * The key is the handler's runtime class name, so getHandler finds it only when asked with
   * exactly that class, not a superclass.
   */
  private <T extends MessageHandler> void setHandler(T handler, Session session) {
    session.getUserProperties().put(handler.getClass().getName(), handler);
  }

  /**
   * Returns null when no handler of that class was stored for this session.
   */
  private <T extends MessageHandler> T getHandler(Class<T> handlerClass, Session session) {
    //noinspection unchecked
    return (T) session.getUserProperties().get(handlerClass.getName());
  }
}
