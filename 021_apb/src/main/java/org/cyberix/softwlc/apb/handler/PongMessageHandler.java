/*
 * Handles WebSocket pong frames for one ServiceSession. It logs each pong and passes it to
 * session.onMessage, the same hook the log line says updates the last-received timestamp.
 */
package org.cyberix.softwlc.apb.handler;

import javax.websocket.MessageHandler;
import javax.websocket.PongMessage;

import org.cyberix.softwlc.apb.service.ServiceSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PongMessageHandler implements MessageHandler.Whole<PongMessage> {

    private static final Logger logger = LoggerFactory.getLogger(PongMessageHandler.class);

    private final ServiceSession session;

    @Override
    public void onMessage(PongMessage pongMessage) {
        logger.debug("Received pong message from {};  Updating last received timestamp for session ID: {} (MAC: {})",
                session.getRemoteAddress(), session.getId(), session.getApMac());
        // The idle checks in PingJob read this session's last-message timestamp, so this call is
        // what lets a pong count as activity.
        session.onMessage();
    }

    public PongMessageHandler(ServiceSession session) {
        this.session = session;
    }
}
