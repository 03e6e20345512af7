package org.cyberix.radius.nbi.metric;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import org.cyberix.radius.nbi.object.ErrorCode;

/**
 * Metrics of the service (bean "metricCore"): execution time per operation, processed requests
 * per client, operation and result code, and requests per client address.
 */
public class MetricCore {
    private final MeterRegistry registry = new SimpleMeterRegistry();

    public Timer.Sample getSample() {
        return Timer.start(registry);
    }

    public Timer getExecuteTimer(String action) {
        return registry.timer("nbi.execute", "action", action);
    }

    public void incrementProcessed(String clientIp, String action, ErrorCode code) {
        Counter.builder("nbi.processed")
                .tags("client", clientIp, "action", action, "code", code.name())
                .register(registry)
                .increment();
    }

    /** Requests of the client address processed so far: all of them, or (failed) those not answered SUCCESS. */
    public long countProcessed(String clientIp, boolean failed) {
        return (long) registry.find("nbi.processed").tag("client", clientIp).counters().stream()
                .filter(c -> !failed || !ErrorCode.SUCCESS.name().equals(c.getId().getTag("code")))
                .mapToDouble(Counter::count).sum();
    }

    public void incrementClients(String clientIp) {
        registry.counter("nbi.clients", "client", clientIp).increment();
    }
}
