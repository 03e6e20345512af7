/*
 * Handles all WebSocket clients through one shared endpoint instance. onOpen records the session
 * in a concurrent map and wraps it in an ApiSession stored in the session's user properties. It
 * also installs a text handler that parses each message as JSON and passes it to
 * NgwRequestHandler. onClose closes that ApiSession and drops the session from the map. A daemon
 * timer started in the constructor pings every mapped session and closes any that it cannot ping.
 */
package org.cyberix.softwlc.notification.service;

import java.io.IOException;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.apache.commons.io.IOUtils;
import org.cyberix.softwlc.notification.WSConstants;
import org.cyberix.softwlc.notification.service.object.ApiSession;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Класс {@link NgwServiceEndpoint}. Имплементирует функциональность Notificatin GW
 */
public class NgwServiceEndpoint extends Endpoint {
    private static final Logger log = LoggerFactory.getLogger(NgwServiceEndpoint.class);
    private static final String SESSION_WRAPPER_ATTR = "org.cyberix.softwlc.ngw.sessionWrapper";

    /**
     * Keyed by session id and read by the timer thread while container threads add and remove
     * entries, hence the concurrent map.
     */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final NgwRequestHandler requestHandler;
    private final Timer pingSender = new Timer("PingSender", true);
    private final TimerTask pingTask = new TimerTask() {
        @Override
        public void run() {
            for (Session session : sessions.values()) {
                try {
                    log.trace("Sending ping to session {}", session.getId());
                    session.getAsyncRemote().sendPing(WSConstants.EMPTY_BUFFER);
                } catch (IOException | RuntimeException e) {
                    log.warn("Failed to send ping to session " + session.getId(), e);
                    // A session that cannot be pinged is closed quietly, and the loop continues
                    // with the remaining sessions.
                    IOUtils.closeQuietly(session);
                }
            }
        }
    };

    /**
     * Период отправки ping в миллисекундах
     */
    private static final int PING_PERIOD = 10_000; // milliseconds

    /**
     * Создать экземпляр NgwServiceEndpoint
     *
     * @param requestHandler Обработчик запросов
     */
    public NgwServiceEndpoint(NgwRequestHandler requestHandler) {
        this.requestHandler = requestHandler;

        // Pinging begins at once and repeats every 10,000 ms for the life of the endpoint; the
        // timer thread is a daemon, so it does not keep the JVM alive.
        pingSender.schedule(pingTask, 0, PING_PERIOD);
    }

    @Override
    public void onOpen(Session session, EndpointConfig config) {
        log.info("established session with id: " + session.getId());
        log.debug("Open sessions size {}", session.getOpenSessions().size());
        log.debug("QueryString {}", session.getQueryString());
        sessions.put(session.getId(), session);

        ApiSession apiSession = new ApiSession(session);
        // onClose reads the wrapper back under this attribute in order to close it.
        session.getUserProperties().put(SESSION_WRAPPER_ATTR, apiSession);

        session.addMessageHandler(new MessageHandler.Whole<String>() {
            @Override
            public void onMessage(String message) {
                log.debug("received message {}", message);
                // Malformed JSON is answered with an error reply carrying id 0.
                JSONObject json;
                try {
                    json = new JSONObject(message);
                } catch (JSONException e) {
                    log.warn("Invalid request", e);
                    apiSession.sendError(0, new NgwException("Invalid request: " + e.toString(), e));
                    return;
                }
                requestHandler.process(json, apiSession);
            }
        });

        // A session idle for 45 s is closed by the container, which is longer than the 10 s ping
        // period; text and binary messages are each limited to 1024*1024 = 1,048,576 bytes.
        session.setMaxIdleTimeout(45_000l);
        session.setMaxTextMessageBufferSize(1024*1024);
        session.setMaxBinaryMessageBufferSize(1024*1024);
    }

    @Override
    public void onClose(Session session, CloseReason reason) {
        log.info("Closing session '{}' with code {} and reason {}", session.getId(), reason.getCloseCode(), reason.getReasonPhrase());
        ApiSession apiSession = (ApiSession) session.getUserProperties().get(SESSION_WRAPPER_ATTR);
        apiSession.close();
        sessions.remove(session.getId());
    }

    @Override
    public void onError(Session session, Throwable t) {
        log.error(String.format("Exception in session '%s'", session.getId()), t);
        if (session.isOpen()) {
            // closeQuietly ignores an IOException from closing, so error handling itself never
            // throws from here.
            IOUtils.closeQuietly(session);
        }
    }
}
