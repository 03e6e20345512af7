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

    public void incrementClients(String clientIp) {
        registry.counter("nbi.clients", "client", clientIp).increment();
    }
}
