/*
 * Counts incoming-event requests and incoming events per event type, each split by a true/false
 * tag. The constructor registers every counter up front, so the two maps are only read after
 * construction, and meterRequest and meterEvent just look up a counter and increment it.
 */
package org.cyberix.softwlc.notification.service.metrics.processor;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.cyberix.softwlc.notification.event.EventType;
import org.springframework.stereotype.Component;

@Component
public class IncomingEventProcessorMetrics {
    public static final String PROCESS_EVENT = "ngw_incoming_event_process_event_count";
    public static final String PROCESS_REQUEST = "ngw_incoming_event_process_request_count";
    public static final String TYPE_TAG = "type";
    public static final String IS_REQUESTED_TAG = "isRequested";
    public static final String HAS_SUBSCRIPTION_TAG = "hasSubscription";

    /**
     * Keyed by event type name and the isRequested value as the string "true" or "false".
     */
    private final Map<Pair<String, String>, Counter> processEventMap;

    private final Map<Pair<String, String>, Counter> processRequestMap;

    /**
     * Registers four counters per EventType: two process-event ones (isRequested true and false)
     * and two process-request ones (hasSubscription true and false).
     */
    public IncomingEventProcessorMetrics(MeterRegistry meterRegistry) {
        processEventMap = new HashMap<>();
        processRequestMap = new HashMap<>();

        String trueValue = Boolean.TRUE.toString();
        String falseValue = Boolean.FALSE.toString();

        for (EventType eventType: EventType.values()) {
            processEventMap.put(Pair.of(eventType.name(), trueValue), meterRegistry.counter(PROCESS_EVENT, TYPE_TAG, eventType.name(), IS_REQUESTED_TAG, trueValue));
            processEventMap.put(Pair.of(eventType.name(), falseValue), meterRegistry.counter(PROCESS_EVENT, TYPE_TAG, eventType.name(), IS_REQUESTED_TAG, falseValue));

            processRequestMap.put(Pair.of(eventType.name(), trueValue), meterRegistry.counter(PROCESS_REQUEST, TYPE_TAG, eventType.name(), HAS_SUBSCRIPTION_TAG, trueValue));
            processRequestMap.put(Pair.of(eventType.name(), falseValue), meterRegistry.counter(PROCESS_REQUEST, TYPE_TAG, eventType.name(), HAS_SUBSCRIPTION_TAG, falseValue));
        }
    }

    public void meterRequest(EventType type, boolean hasSubscription) {
        // String.valueOf(boolean) yields the same "true" and "false" strings used as keys, so
        // meterRequest(CALL, true) finds the counter stored under ("CALL", "true"). A null type
        // throws at type.name().
        Counter counter = processRequestMap.get(Pair.of(type.name(), String.valueOf(hasSubscription)));
        counter.increment();
    }

    public void meterEvent(EventType type, boolean isRequested) {
        Counter counter = processEventMap.get(Pair.of(type.name(), String.valueOf(isRequested)));
        counter.increment();
    }
}
