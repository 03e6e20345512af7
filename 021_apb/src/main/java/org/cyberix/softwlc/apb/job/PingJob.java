/*
 * Runs periodically over all open sessions in ApplicationContext and enforces three idle limits.
 * It closes sessions that never subscribed within subscribeIdle. It closes sessions with no
 * message within lastMessageIdle. It pings sessions quiet longer than pingIdle. Sessions closed
 * for idleness are removed from the shared session map during the same walk.
 */
package org.cyberix.softwlc.apb.job;

import java.time.Duration;
import java.util.Iterator;
import java.util.Map;

import org.cyberix.softwlc.apb.service.ApplicationContext;
import org.cyberix.softwlc.apb.service.Metrics;
import org.cyberix.softwlc.apb.service.ServiceSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PingJob implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(PingJob.class);

    private final ApplicationContext context = ApplicationContext.getInstance();
    private final Metrics metrics = context.getMetrics();

    private final long subscribeIdle;
    private final long lastMessageIdle;
    private final long pingIdle;

    public PingJob(Duration subscribeIdle, Duration lastMessageIdle, Duration pingIdle) {
        // If pingIdle were larger than lastMessageIdle, a session would always be closed before it
        // was due for a ping. For example, ping 120 s and message 90 s would never ping anyone.
        if (pingIdle.compareTo(lastMessageIdle) > 0) {
            throw new IllegalArgumentException("Ping idle timeout must not be greater than message idle timeout");
        }

        this.subscribeIdle = subscribeIdle.toMillis();
        this.lastMessageIdle = lastMessageIdle.toMillis();
        this.pingIdle = pingIdle.toMillis();

        logger.info("PingJob initialized with:\n" +
                        "\tsubscribeIdle: {} ms\n" +
                        "\tmessageIdle: {} ms\n" +
                        "\tpingIdle: {} ms",
                this.subscribeIdle, this.lastMessageIdle, this.pingIdle);
    }

    @Override
    public void run() {
        logger.debug("Start ping job");
        Map<String, ServiceSession> sessions = context.getSessions();
        logger.debug("Total sessions: {}", sessions.size());
        if (sessions.isEmpty()) {
            logger.debug("Finish ping job");
            return;
        }
        long removed = 0;
        long pinged = 0;
        // One timestamp is taken for the whole pass, so every session is measured against the same
        // instant.
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<String, ServiceSession>> iterator = sessions.entrySet().iterator();
        while (iterator.hasNext()) {
            ServiceSession session = iterator.next().getValue();

            long connectionTimestamp = session.getConnectionTimestamp();
            // The subscribe check comes first; a closed session skips the other checks through
            // continue.
            if (!session.isSubscribed() && (now - connectionTimestamp) > subscribeIdle) {
                logger.warn("Closing session {} because of expiring no-subscribe idle period {} ms",
                        session.getId(), subscribeIdle);
                metrics.incSubscribeIdleDisconnects();
                closeIdle(session, "No subscribe request in idle period");
                // Removing through the iterator lets entries leave the map while it is being
                // walked.
                iterator.remove();
                ++removed;
                continue;
            }

            long lastMessageTimestamp = session.getLastMessageTimestamp();
            // A last-message timestamp of 0 means nothing has been received yet, so the connection
            // time is used. Example: connected 100 s ago with no message, and lastMessageIdle is
            // 90 s, so the session is closed.
            long lastActivityTimestamp = lastMessageTimestamp > 0L ? lastMessageTimestamp : connectionTimestamp;
            long noMessagePeriod = now - lastActivityTimestamp;
            if (noMessagePeriod > lastMessageIdle) {
                logger.warn("Closing session {} (MAC {}) because of expiring no-message idle period {} ms " +
                                    "(last activity was {} ms ago)",
                        session.getId(), session.getApMac(), lastMessageIdle, noMessagePeriod);
                metrics.incMessageIdleDisconnects();
                closeIdle(session, "No messages in idle period");
                iterator.remove();
                ++removed;
                continue;
            }
            // Only sessions that passed the close check reach here. Example: pingIdle 30 s,
            // lastMessageIdle 90 s, last message 40 s ago, so the session is pinged and stays
            // open.
            if (noMessagePeriod > pingIdle) {
                try {
                    session.ping();
                    ++pinged;
                } catch (Exception e) {
                    logger.error("Ping of session {} failed", session.getId(), e);
                    metrics.incPingFailedDisconnects();
                    // A failed ping closes the session abnormally and counts it separately from
                    // the idle disconnects.
                    closePing(session);
                }
            }
        }
        logger.debug("Removed idle clients: {}, pinged idle clients: {}", removed, pinged);
        logger.debug("Finish ping job");
    }

    /**
     * Close errors are logged, not rethrown, so one bad session does not stop the rest of the
     * pass.
     */
    private void closeIdle(ServiceSession session, String reasonMessage) {
        try {
            session.closeRetryLater(reasonMessage);
        } catch (Exception e) {
            logger.error("Failed to close session {} with reason: {}", session.getId(), e.getMessage());
        }
    }

    /**
     * Close errors are logged, not rethrown, so one bad session does not stop the rest of the
     * pass.
     */
    private void closePing(ServiceSession session) {
        try {
            session.closeAbnormally();
        } catch (Exception e) {
            logger.error("Failed to close session {} with reason: {}", session.getId(), e.getMessage());
        }
    }
}
