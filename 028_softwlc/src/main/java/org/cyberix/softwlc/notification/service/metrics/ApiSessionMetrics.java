/*
 * Counts API session events in Micrometer: every response on one fixed counter, and errors and
 * websocket failures on counters tagged with the status or cause string passed in. Tagged counters
 * are registered lazily on the first use of each value and cached, so later calls with that value
 * reuse the same meter.
 */
package org.cyberix.softwlc.notification.service.metrics;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class ApiSessionMetrics {

    public static final String API_SESSION_RESPONSE_COUNT         = "ngw_api_session_response_count";
    public static final String API_SESSION_ERROR_COUNT            = "ngw_api_session_error_count";
    public static final String API_SESSION_WEBSOCKET_FAILURE_COUNT = "ngw_api_session_websocket_failure_count";

    private final MeterRegistry         meterRegistry;
    /**
     * Keyed by status value; computeIfAbsent on a ConcurrentHashMap builds and registers each
     * counter at most once per key even under concurrent calls, and a null key throws
     * NullPointerException.
     */
    private final Map<String, Counter>  errorCounters;
    private final Map<String, Counter>  websocketFailureCount;
    private final Counter               responseCounter;

    public ApiSessionMetrics(MeterRegistry meterRegistry) {
        this.meterRegistry          = meterRegistry;
        this.errorCounters          = new ConcurrentHashMap<>();
        this.websocketFailureCount  = new ConcurrentHashMap<>();
        this.responseCounter        = meterRegistry.counter(API_SESSION_RESPONSE_COUNT);
    }

    public void incrementResponse() {
        responseCounter.increment();
    }

    /**
     * Example: two calls with "X" register ngw_api_session_error_count with status=X on the first
     * call and leave that counter at 2.
     */
    public void incrementError(String status) {
        Counter counter = errorCounters.computeIfAbsent(
            status,
            statusValue -> Counter.builder(API_SESSION_ERROR_COUNT)
                .tag("status", statusValue)
                .register(meterRegistry)
        );
        counter.increment();
    }

    /**
     * Same lazy pattern as incrementError, with the cause string as the cause tag on its own
     * metric name.
     */
    public void incrementWebsocketFailure(String cause) {
        Counter counter = websocketFailureCount.computeIfAbsent(
            cause,
            causeValue -> Counter.builder(API_SESSION_WEBSOCKET_FAILURE_COUNT)
                .tag("cause", causeValue)
                .register(meterRegistry)
        );
        counter.increment();
    }

}
