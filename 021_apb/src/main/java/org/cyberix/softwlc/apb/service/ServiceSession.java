/*
 * Wraps one WebSocket session with the state the service tracks for it. That state covers the
 * remote address, subscription data, notification readiness, the last inbound-message time, and
 * counts of pending and sent messages. sendMessageAsync caps the number of in-flight asynchronous
 * sends at the context's queue size and closes the session with TRY_AGAIN_LATER once that cap is
 * exceeded. Inbound text fragments build up in a buffer until flushTextBuffer drains it. Every
 * close variant goes through one private close guarded by a read/write lock, so the underlying
 * session is closed only once.
 */
package org.cyberix.softwlc.apb.service;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.websocket.CloseReason;
import javax.websocket.Session;

import org.cyberix.softwlc.apb.bean.ApKeyBean;
import org.cyberix.softwlc.apb.bean.MobilityDomainBean;
import org.cyberix.softwlc.apb.message.EncodableMessage;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WebSocket service session wrapper.
 */
public class ServiceSession implements AutoCloseable {
  private static final Logger logger = LoggerFactory.getLogger(ServiceSession.class);

  public static final String SERVICE_TYPE = "roaming";

  /**
   * A zero-length payload used for pings.
   */
  private static final ByteBuffer EMPTY_BUFFER = ByteBuffer.allocate(0);

  /**
   * Taken from the ApplicationContext singleton at construction, so the context's metrics must
   * already be set up when a session is created.
   */
  private final Metrics metrics = ApplicationContext.getInstance().getMetrics();

  private final Session session;
  private final long connectionTimestamp;
  private final int queueLimit;

  @NotNull
  private final InetSocketAddress remoteAddress;
  @Nullable /* установлено, если подписка успешна */
  private String apMac;
  @Nullable /* установлено, если подписка успешна */
  private Set<MobilityDomainBean> mobilityDomains;

  /* подписывается, если подписка не требуется */
  private volatile boolean subscribed;
  private volatile boolean readyForNotifications;

  /**
   * Stays 0 until the first message part arrives.
   */
  private volatile long lastMessageTimestamp = 0;
  private volatile boolean closed = false;

  private final ReentrantReadWriteLock sessionStateLock = new ReentrantReadWriteLock();
  // sessionStateLock гарантирует точно один вызов session.close для каждой сессии.
  // Метод isOpen() берет блокировку на чтение, а метод close() на запись.
  // Таким образом close() вызовется после всех активных isOpen() и не допустит дальнейших.
  // Блокировка не мешает закрыть сессию из разных потоков в случае очереди или таймаута.

  private final StringBuilder messageBuffer = new StringBuilder();
  /**
   * Counts sends submitted but not yet completed. It is incremented before the limit check and
   * decremented either in the send callback or at once when the send is rejected for overload.
   */
  private final AtomicInteger outgoingQueueSize = new AtomicInteger();
  private final AtomicInteger sentMessages = new AtomicInteger();

  public ServiceSession(Session session) {
    this.session = session;
    this.connectionTimestamp = System.currentTimeMillis();
    this.queueLimit = ApplicationContext.getInstance().getSessionQueueSize();
    // The address the configurator put into the user properties during the handshake.
    this.remoteAddress = (InetSocketAddress) session.getUserProperties().get("javax.websocket.endpoint.remoteAddress");
    // When subscription is disabled the session counts as subscribed from the start, so isActive
    // then depends only on isOpen.
    this.subscribed = !ApplicationContext.getInstance().isSubscriptionEnabled();
  }

  @NotNull
  public String getId() {
    return session.getId();
  }

  public void setSubscribed(ApKeyBean apKey, Set<MobilityDomainBean> mobilityDomains) {
    // apMac is assigned before mobilityDomains is checked, so a null domain set throws after apMac
    // has changed but leaves subscribed unchanged.
    this.apMac = Objects.requireNonNull(apKey).getApMac();
    this.mobilityDomains = Objects.requireNonNull(mobilityDomains);
    this.subscribed = true;
  }

  public int getOutgoingQueueSize() {
    return outgoingQueueSize.get();
  }

  public int getSentMessages() {
    return sentMessages.get();
  }

  public void ping() throws IOException {
    session.getAsyncRemote().sendPing(EMPTY_BUFFER);
  }

  public void sendMessageAsync(EncodableMessage message) {
    logger.debug("Sending async message to {} (MAC: {}, session id: {}). Message: {}", remoteAddress, apMac, getId(), message);

    if (!isOpen()) {
      logger.warn("Unable to send message to the closed session {}", getId());

      return;
    }

    // For example, with queueLimit 100 and 100 sends pending, this call makes 101, which exceeds
    // the limit. The session is then closed, this message is dropped, and the count goes back to
    // 100 in the finally block.
    final int queueSize = outgoingQueueSize.incrementAndGet();
    logger.debug("Current queue size: {}; queue limit: {}", queueSize, queueLimit);

    if (queueSize > queueLimit) {
      try {
        // Locking on this and re-checking isOpen ensures that when several senders overflow at
        // once, only one of them logs, counts the metric and closes the session.
        synchronized (this) {
          if (isOpen()) {
            logger.error("Disconnecting {} due to outgoing queue overload", remoteAddress);
            ApplicationContext.getInstance().getMetrics().incQueueOverloadDisconnects();
            closeRetryLater("Queue overload");
          }
        }
      } catch (IOException ignored) {
      } finally {
        outgoingQueueSize.decrementAndGet();
      }

      return;
    }

    // The timer starts before submission and stops in the completion callback, so it covers
    // queueing as well as transmission.
    final Metrics.MetricsTimer timer = metrics.getResponseTimer(message);

    session.getAsyncRemote().sendObject(message, result -> {
      outgoingQueueSize.decrementAndGet();

      final long ms = timer.stop();

      if (result.isOK()) {
        logger.debug("Successfully sent {} to {} (MAC: {}, session id: {}) in {} ms. Message: {}",
            message.getClass().getSimpleName(), remoteAddress, apMac, getId(), ms, message);

        sentMessages.incrementAndGet();
      } else {
        logger.error(
            "Failed to send %s to %s (MAC: %s, session id: %s)".formatted(message.getClass().getSimpleName(), remoteAddress, apMac, getId()),
            result.getException()
        );
      }
    });
  }

  public void appendMessagePart(String part) {
    // Synchronising on the buffer keeps concurrent append and flush from interleaving; each
    // fragment also refreshes the last-message timestamp.
    synchronized (messageBuffer) {
      messageBuffer.append(part);
      onMessage();
    }
  }

  public String flushTextBuffer() {
    final String result;

    synchronized (messageBuffer) {
      result = messageBuffer.toString();
      // setLength(0) empties the buffer while keeping its allocated capacity for the next message.
      messageBuffer.setLength(0);
    }

    return result;
  }

  public void onMessage() {
    lastMessageTimestamp = System.currentTimeMillis();
  }

  public boolean isOpen() {
    sessionStateLock.readLock().lock();

    try {
      // Both the local flag and the container's state must show open. Because the read lock
      // excludes a running close, a reader never sees a session that is midway through closing.
      return !closed && session.isOpen();
    } finally {
      sessionStateLock.readLock().unlock();
    }
  }

  public boolean isActive() {
    return isSubscribed() && isOpen();
  }

  public void closeAbnormally() throws IOException {
    close(new CloseReason(CloseReason.CloseCodes.CLOSED_ABNORMALLY, "Closed Abnormally"));
  }

  public void closeRetryLater(String reasonMessage) throws IOException {
    close(new CloseReason(CloseReason.CloseCodes.TRY_AGAIN_LATER, reasonMessage));
  }

  public void closeRestart() throws IOException {
    close(new CloseReason(CloseReason.CloseCodes.SERVICE_RESTART, "Service restart"));
  }

  @Override
  public void close() throws IOException {
    close(new CloseReason(CloseReason.CloseCodes.NORMAL_CLOSURE, ""));
  }

  private void close(CloseReason closeReason) throws IOException {
    sessionStateLock.writeLock().lock();

    try {
      // The flag is checked under the write lock, so repeated or concurrent calls close the
      // session once. If session.close throws, closed stays false and a later call tries again.
      if (!closed) {
        logger.warn("Closing session {}: {}", getId(), closeReason);
        session.close(closeReason);

        closed = true;
      }
    } finally {
      sessionStateLock.writeLock().unlock();
    }
  }

  public long getConnectionTimestamp() {
    return connectionTimestamp;
  }

  public int getQueueLimit() {
    return queueLimit;
  }

  @NotNull
  public InetSocketAddress getRemoteAddress() {
    return remoteAddress;
  }

  @Nullable
  public String getApMac() {
    return apMac;
  }

  @Nullable
  public Set<MobilityDomainBean> getMobilityDomains() {
    return mobilityDomains;
  }

  public boolean isSubscribed() {
    return subscribed;
  }

  public boolean isReadyForNotifications() {
    return readyForNotifications;
  }

  public long getLastMessageTimestamp() {
    return lastMessageTimestamp;
  }

  /**
   * Any caller holding the read lock blocks close until it releases the lock.
   */
  public ReentrantReadWriteLock getSessionStateLock() {
    return sessionStateLock;
  }

  public void setReadyForNotifications(boolean readyForRoamingNotifications) {
    this.readyForNotifications = readyForRoamingNotifications;
  }
}
