/*
 * Receives text commands on one session's WebSocket, possibly split across several frames.
 * Fragments build up in the session buffer until the last frame. The whole text is then parsed and
 * dispatched to CommandProcessor. When subscription is enabled, every command except SUBSCRIBE is
 * refused until the session is subscribed. Request and per-command timers and failure counters go
 * to the shared Metrics.
 */
package org.cyberix.softwlc.apb.handler;

import javax.websocket.MessageHandler;

import org.cyberix.softwlc.apb.exceptions.AlreadySubscribedException;
import org.cyberix.softwlc.apb.exceptions.NotSubscribedException;
import org.cyberix.softwlc.apb.json.DecodeMessageException;
import org.cyberix.softwlc.apb.json.Parser;
import org.cyberix.softwlc.apb.message.Command;
import org.cyberix.softwlc.apb.message.CommandMessage;
import org.cyberix.softwlc.apb.message.FailedMessage;
import org.cyberix.softwlc.apb.processor.CommandProcessor;
import org.cyberix.softwlc.apb.service.ApplicationContext;
import org.cyberix.softwlc.apb.service.Metrics;
import org.cyberix.softwlc.apb.service.ServiceSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoamingMessageHandler implements MessageHandler.Partial<String> {

    private static final Logger logger = LoggerFactory.getLogger(RoamingMessageHandler.class);

    private final ApplicationContext context = ApplicationContext.getInstance();
    private final Metrics metrics = context.getMetrics();

    private final ServiceSession session;

    @Override
    public void onMessage(String message, boolean last) {
        // Every fragment is buffered before the last flag is checked, so flushTextBuffer returns
        // the full text of the message.
        session.appendMessagePart(message);
        if (!last) {
            return;
        }
        // The timer starts only on the final fragment and stops in finally. It covers parsing and
        // processing, including failures.
        Metrics.MetricsTimer requestTimer = metrics.getRequestTimer();
        try {
            handle(Parser.parseCommand(session.flushTextBuffer()));
        } catch (DecodeMessageException e) {
            logger.error("Failed to decode message:\n{}", message, e);
            // Only decode failures get a reply to the peer. Failures inside handle are logged and
            // counted, with no response.
            session.sendMessageAsync(new FailedMessage("cportald", e.getCommand(), e));
        } finally {
            requestTimer.stop();
        }
    }

    private void handle(CommandMessage message) {
        try {
            logger.debug("Handling command {} from {}", message, session.getRemoteAddress());
            Command command = message.getCommand();
            Metrics.MetricsTimer commandTimer = metrics.getCommandTimer(command);
            try {
                // SUBSCRIBE is exempt so that a session can become subscribed in the first place.
                if (command != Command.SUBSCRIBE && context.isSubscriptionEnabled()) {
                    checkSubscribed();
                }
                CommandProcessor.process(command, message, session);
            } finally {
                commandTimer.stop();
            }
        } catch (NotSubscribedException | AlreadySubscribedException subException) {
            logger.error(subException.getMessage());
            metrics.incFailedRequests();
        } catch (Exception e) {
            logger.error("Failed to process request", e);
            metrics.incFailedRequests();
        }
    }

    private void checkSubscribed() {
        if (!session.isSubscribed()) {
            String message = "Forbidden: session with %s has not been subscribed".formatted(session.getRemoteAddress().toString());
            throw new NotSubscribedException(message);
        }
    }

    public RoamingMessageHandler(ServiceSession session) {
        this.session = session;
    }
}
