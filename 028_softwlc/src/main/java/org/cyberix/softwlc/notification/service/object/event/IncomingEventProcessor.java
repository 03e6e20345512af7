package org.cyberix.softwlc.notification.service.object.event;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.Expiry;

import java.time.Duration;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nonnull;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.cyberix.softwlc.notification.ClientInfo;
import org.cyberix.softwlc.notification.StatusCode;
import org.cyberix.softwlc.notification.database.jooq.IncomingEventsDao;
import org.cyberix.softwlc.notification.database.jooq.NgwDatabase;
import org.cyberix.softwlc.notification.event.EventType;
import org.cyberix.softwlc.notification.event.GetIncomingEventRequest;
import org.cyberix.softwlc.notification.event.IncomingEvent;
import org.cyberix.softwlc.notification.event.IncomingEventResponse;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.service.metrics.processor.IncomingEventProcessorMetrics;
import org.cyberix.softwlc.notification.service.object.RequestContext;
import org.springframework.stereotype.Component;

/**
 * Выполняет обработку входящих запросов. В случае если событие получено до запроса
 * на его получение, запрос будет обработан сразу. В ином случае - будет выполнена подписка на
 * осуществление события.
 */
@Component
@Slf4j
public final class IncomingEventProcessor {
  /**
   * Lifetime of an unmatched call-completion entry. Calls, SMS and requests carry no timeout, so
   * they never expire by time.
   */
  private static final Duration AWAIT_TIMEOUT = Duration.ofSeconds(30);
  /**
   * Upper bound on cached entries. Once it is reached, Caffeine evicts entries, whether they are
   * pending requests or early events.
   */
  private static final int MAX_SIZE = 100_000;

  /**
   * Keyed "phone:type". An entry holds either a waiting request or an event that arrived before
   * any request, and DynamicExpiry sets its lifetime per entry.
   */
  private final Cache<String, IncomingEventSubscription>
          eventCache = Caffeine.newBuilder()
                               .maximumSize(MAX_SIZE)
                               .expireAfter(new DynamicExpiry())
                               .build();
  private final IncomingEventsDao incomingEventsDao;
  private final IncomingEventProcessorMetrics metrics;

  public IncomingEventProcessor(NgwDatabase database, IncomingEventProcessorMetrics metrics) {
    this.incomingEventsDao = database.getIncomingEventDao();
    this.metrics = metrics;
  }

  /**
   * Выполнить обработку входящего допустимого события. В случае если на событие уже есть
   * подписка. Выполнится мгновенный его обработка. В ином случае подписка будет создана.
   *
   * @param context контекст на запрос
   */
  public synchronized void putEventRequest(RequestContext<GetIncomingEventRequest, IncomingEventResponse> context) {
    final var request = context.getRequest();
    final var phone = request.getSender();
    final var eventTypes = context.getRequest().getEventTypes();
    log.debug("Get event request. Phone: " + phone
            + " , eventType: "+ Arrays.toString(eventTypes.toArray()));
    for (EventType eventType : eventTypes) {
      // The request key drops a leading "+", the same way event keys do, so both sides match.
      String filteredSource = StringUtils.removeStart(phone, "+") + ":" + eventType.getType();
      final var eventObject =
            eventCache.getIfPresent(filteredSource);
      // A completed entry means the event came first, so it is answered right away. Otherwise a
      // subscription is stored, replacing any entry under the same key.
      if (eventObject != null && eventObject.isCompleted()) {
        metrics.meterRequest(eventType, true);
        eventObject.setContext(context);
        process(eventObject);
      } else {
        metrics.meterRequest(eventType, false);
        eventCache.put(filteredSource, new IncomingEventSubscription(phone, context));
      }
    }
  }

  /**
   * Выполнить обработку звонка. В случае наличия подписки на событие
   * будет выполнена мгновенная обработка звонка.
   *
   * @param phone номер телефона.
   */
  public void processIncomingCall(String phone) {
    // There is no timeout, so an early call stays cached until it is matched, invalidated or
    // evicted by size.
    processIncomingEvent(phone, EventType.CALL, null, null);
  }

  /**
   * Выполнить обработку полученного SMS сообщения. В случае наличия
   * подписка на событие будет выполнена мгновенная обработка сообщения.
   *
   * @param phone   номер телефона.
   * @param message сообщения.
   */
  public void processIncomingSms(String phone, String message) {
    processIncomingEvent(phone, EventType.SMS, message, null);
  }

  /**
   * Выполнить обработку завершения вызова. В случае наличия подписки
   * на событие будет выполнена мгновенная обработка.
   *
   * @param phone вызывающего абонента.
   */
  public void processCallCompletion(String phone) {
    // An early call completion expires after AWAIT_TIMEOUT, for example 30 s, if no request claims
    // it.
    processIncomingEvent(phone, EventType.CALL_COMPLETION, null, AWAIT_TIMEOUT);
  }

  /**
   * Отменить подписку на события.
   *
   * @param phone     телефон.
   * @param eventTypes типы событий.
   */
  public void removeEventRequest(String phone, Set<EventType> eventTypes) {
    for (EventType eventType : eventTypes) {
      String filteredSource = StringUtils.removeStart(phone, "+") + ":" + eventType.getType();
      eventCache.invalidate(filteredSource);
    }
  }

  private synchronized void processIncomingEvent(String phone, EventType eventType, String message, Duration timeout) {
    // For example, "+79001234567" and CALL give the key "79001234567:" followed by CALL's type
    // string.
    String filteredSource = StringUtils.removeStart(phone, "+") + ":" + eventType.getType();
    final var eventObject =
            eventCache.getIfPresent(filteredSource);
    log.debug("Process incoming request. Phone: " + phone + " , eventType: " + eventType.getType());
    // A waiting request is filled in and answered. With no entry, or an already completed one, the
    // event is stored and overwrites any earlier event for the same key.
    if (eventObject != null && !eventObject.isCompleted()) {
      metrics.meterEvent(eventType, true);
      eventObject.fillCompleted(eventType, message);
      process(eventObject);
    } else {
      metrics.meterEvent(eventType, false);
      eventCache.put(filteredSource, new IncomingEventSubscription(phone, eventType, message, timeout));
    }
  }

  /**
   * The response is sent only if the stored request asked for this event type. Otherwise the entry
   * is left in the cache and only logged.
   */
  private void process(IncomingEventSubscription subscription) {
    String phone = subscription.getSource();
    var context = subscription.getContext();
    EventType eventType = subscription.getEventType();
    String message = subscription.getMessage();
    if (context != null) {
      var request = context.getRequest();
      if (request.getEventTypes().contains(eventType)) {
        try {
          ClientInfo clientInfo = request.getClientInfo();
          IncomingEventResponse response = new IncomingEventResponse(phone, eventType);
          if (clientInfo == null) {
            String errorMessage = "Could not find client info";
            log.error("Could not find client info");
            response.setText(message);
            context.sendError(new NgwException(errorMessage));
            // Returning here skips the insert and the response, so the client gets the error
            // instead, and the finally block still removes the cache entry.
            return;
          }

          var incomingEvent = new IncomingEvent(phone, eventType)
                  .setDomain(clientInfo.getDomain())
                  .setGeoDomain(clientInfo.getGeoDomain())
                  .setPortal(clientInfo.getPortal())
                  .setSsid(clientInfo.getSsid());
          if (eventType.equals(EventType.SMS)){
            incomingEvent.setMessage(message);
            response.setText(message);
          }
          // The event is persisted before the response is sent. A failure in either is logged and
          // answered with an error, and the entry is still removed in finally.
          incomingEventsDao.insert(incomingEvent);
          log.debug("Sent response after process: " + response.toString());
          context.sendResponse(response);
        } catch (Exception e) {
          log.error("Get exception while process incoming event: " + e.toString());
          context.sendError(new NgwException(StatusCode.SYSTEM_ERROR, e));
        } finally {
          Set<EventType> eventTypes = new TreeSet<>();
          eventTypes.add(eventType);
          // The "+" is stripped so the key matches the event-side key.
          removeEventRequest(StringUtils.removeStart(phone, "+"), eventTypes);
        }
      } else {
        log.debug("Unexpected type of incoming event for this phone: {}. Expected type: {}. Received: {}. Message: {}.",
                phone,
                request.getEventTypes(),
                eventType,
                message);
      }
    }
  }

  /**
   * Only the creation-time timeout matters: reads and updates keep the remaining duration
   * unchanged.
   */
  private static final class DynamicExpiry implements Expiry<String, IncomingEventSubscription> {
    @Override
    public long expireAfterCreate(@Nonnull String key, @Nonnull IncomingEventSubscription subscription, long currentTime) {
      Duration timeout = subscription.getTimeout();
      // A null, zero or negative timeout means the entry never expires by time (Long.MAX_VALUE).
      if (timeout != null && !timeout.isNegative() && !timeout.isZero()) {
        return timeout.toNanos();
      }
      return Long.MAX_VALUE;
    }

    @Override
    public long expireAfterUpdate(@Nonnull String key, @Nonnull IncomingEventSubscription subscription, long currentTime, long currentDuration) {
      return currentDuration;
    }

    @Override
    public long expireAfterRead(@Nonnull String key, @Nonnull IncomingEventSubscription subscription, long currentTime, long currentDuration) {
      return currentDuration;
    }
  }
}
