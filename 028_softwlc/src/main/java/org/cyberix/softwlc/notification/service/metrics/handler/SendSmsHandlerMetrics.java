package org.cyberix.softwlc.notification.service.metrics.handler;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;
import java.util.Objects;

import org.springframework.stereotype.Component;

/**
 * Spring bean that registers one SMS request counter per type tag and one response counter per
 * status tag, created the first time each tag value is seen.
 */
@Component
public class SendSmsHandlerMetrics {
    public static final String REQUEST_METRIC_NAME = "ngw_outgoing_sms_request_count";
    public static final String RESPONSE_METRIC_NAME = "ngw_outgoing_sms_response_count";

    private final MeterRegistry meterRegistry;

    private final Map<String, Counter> requestCounters;

    private final Map<String, Counter> responseCounters;

    public SendSmsHandlerMetrics(MeterRegistry meterRegistry) {
        requestCounters = new ConcurrentHashMap<>();
        responseCounters = new ConcurrentHashMap<>();

        this.meterRegistry = meterRegistry;
    }

    public void incrementRequest(String type) {
        // The counter is registered only on the first use of a type and reused afterwards. The map
        // is a ConcurrentHashMap, so concurrent callers are coordinated here. A request without a
        // type (the type is optional) is counted under an empty tag, as a tag value may not be null.
        Counter counter = requestCounters.computeIfAbsent(Objects.toString(type, ""), tagValue -> Counter.builder(REQUEST_METRIC_NAME).tag("type", tagValue).register(meterRegistry));
        counter.increment();
    }

    public void incrementResponse(String status) {
        Counter counter = responseCounters.computeIfAbsent(status, tagValue -> Counter.builder(RESPONSE_METRIC_NAME).tag("status", tagValue).register(meterRegistry));
        counter.increment();
    }
}
