/*
 * Pairs a client request waiting for an incoming call, SMS or call completion with that event,
 * whichever arrives first. Both sides meet in one Caffeine cache keyed by the phone number without
 * a leading "+". The first side stores an IncomingEventSubscription; the second finds it and calls
 * process, which saves the event through the DAO, answers the request and drops the entry. The
 * entry points that check and then write the cache are synchronized on this instance.
 */
package org.cyberix.softwlc.notification.service.object.event;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.Expiry;

import java.time.Duration;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.softwlc.notification.ClientInfo;
import org.cyberix.softwlc.notification.database.jooq.IncomingEventsDao;
import org.cyberix.softwlc.notification.database.jooq.NgwDatabase;
import org.cyberix.softwlc.notification.event.EventType;
import org.cyberix.softwlc.notification.event.GetIncomingEventRequest;
import org.cyberix.softwlc.notification.event.IncomingEvent;
import org.cyberix.softwlc.notification.event.IncomingEventResponse;
import org.cyberix.softwlc.notification.service.object.RequestContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Logic for processing types of incoming events.
 */
@Component
public final class IncomingEventProcessor {
    private final static Logger log = LoggerFactory.getLogger(IncomingEventProcessor.class);

    /**
     * Only call-completion events get this lifetime; every other entry has no timeout and stays
     * until matched, invalidated or evicted by size.
     */
    private static final Duration AWAIT_TIMEOUT = Duration.ofSeconds(30);
    private static final int MAX_SIZE = 100_000;

    private final Cache<String, IncomingEventSubscription> eventCache = Caffeine.newBuilder()
            .maximumSize(MAX_SIZE)
            .expireAfter(new DynamicExpiry())
            .build();
    private final IncomingEventsDao incomingEventsDao;

    public IncomingEventProcessor(NgwDatabase database) {
        this.incomingEventsDao = database.getIncomingEventDao();
    }

    /**
     * Request side: if an event for this phone is already stored, the request is attached and
     * answered at once; otherwise the request is stored to wait. A second request for the same
     * phone before any event replaces the first one's entry.
     */
    public synchronized void putEventRequest(RequestContext<GetIncomingEventRequest, IncomingEventResponse> context) {
        // The cache key drops a leading "+", the same way events do, so both sides match.
        String phone = context.getRequest().getSender();
        String key = StringUtils.removeStart(phone, "+");

        IncomingEventSubscription subscription = eventCache.getIfPresent(key);

        if (subscription != null && subscription.isCompleted()) {
            subscription.setContext(context);
            process(subscription);
        } else {
            // Caffeine treats a put on an existing key as an update, so through DynamicExpiry the
            // new entry keeps the old entry's remaining lifetime.
            this.eventCache.put(key, new IncomingEventSubscription(phone, context));
        }
    }

    public void processIncomingCall(String phone) {
        processIncomingEvent(phone, EventType.CALL, null, null);
    }

    public void processIncomingSms(String phone, String message) {
        processIncomingEvent(phone, EventType.SMS, message, null);
    }

    public void processCallCompletion(String phone) {
        processIncomingEvent(phone, EventType.CALL_COMPLETION, null, AWAIT_TIMEOUT);
    }

    public void removeEventRequest(String phone) {
        this.eventCache.invalidate(StringUtils.removeStart(phone, "+"));
    }

    /**
     * Event side: a stored request that has no event yet is completed and processed; otherwise the
     * event itself is stored, replacing any earlier event for the phone. Example: an SMS from
     * "+7900" with no request stores a completed entry under "7900", and a later request with
     * sender "7900" or "+7900" finds it and is answered.
     */
    private synchronized void processIncomingEvent(String phone, EventType eventType, String message, Duration timeout) {
        String filteredSource = StringUtils.removeStart(phone, "+");

        IncomingEventSubscription subscription = eventCache.getIfPresent(filteredSource);

        if (subscription != null && !subscription.isCompleted()) {
            subscription.fillCompleted(eventType, message);
            process(subscription);
        } else {
            eventCache.put(filteredSource, new IncomingEventSubscription(phone, eventType, message, timeout));
        }
    }

    /**
     * Does nothing when there is no context. The stored source may keep its "+", so the key is
     * derived again before removal.
     */
    private void process(IncomingEventSubscription subscription) {
        String phone = subscription.getSource();
        RequestContext<GetIncomingEventRequest, IncomingEventResponse> context = subscription.getContext();
        EventType eventType = subscription.getEventType();
        String message = subscription.getMessage();

        if (context != null) {
            GetIncomingEventRequest request = context.getRequest();

            // An event of a type the request did not ask for is only logged, and the entry is left
            // in the cache.
            if (request.getEventTypes().contains(eventType)) {
                try {
                    ClientInfo clientInfo = request.getClientInfo();

                    IncomingEvent incomingEvent = new IncomingEvent(phone, eventType)
                            .setDomain(clientInfo.getDomain())
                            .setGeoDomain(clientInfo.getGeoDomain())
                            .setPortal(clientInfo.getPortal())
                            .setSsid(clientInfo.getSsid());


                    IncomingEventResponse response = new IncomingEventResponse(phone, eventType);

                    if (eventType.equals(EventType.SMS)) {
                        incomingEvent.setMessage(message);
                        response.setText(message);
                    }

                    // The event is stored before the response is sent, so a failing insert means
                    // no response, while the finally block still removes the entry.
                    incomingEventsDao.insert(incomingEvent);

                    context.sendResponse(response);
                } finally {
                    removeEventRequest(StringUtils.removeStart(phone, "+"));
                }
            } else {
                log.debug("Unexpected type of incoming event for this phone: {}. Expected type: {}. Received: {}. Message: {}.", phone, request.getEventTypes(), eventType, message);
            }
        }
    }

    private static final class DynamicExpiry implements Expiry<String, IncomingEventSubscription> {
        @Override
        public long expireAfterCreate(@Nonnull String key, @Nonnull IncomingEventSubscription subscription, long currentTime) {
            Duration timeout = subscription.getTimeout();

            // A missing, zero or negative timeout means no time-based expiry.
            if (timeout == null || timeout.isNegative() || timeout.isZero()) {
                return Long.MAX_VALUE;
            }

            return timeout.toNanos();
        }

        @Override
        public long expireAfterUpdate(@Nonnull String key, @Nonnull IncomingEventSubscription subscription, long currentTime, long currentDuration) {
            // Updates and reads keep the remaining time, so neither a replacing put nor
            // getIfPresent extends or shortens an entry's life.
            return currentDuration;
        }

        @Override
        public long expireAfterRead(@Nonnull String key, @Nonnull IncomingEventSubscription subscription, long currentTime, long currentDuration) {
            return currentDuration;
        }
    }
}
