/*
 * Collects Micrometer metrics for accounting packets. Each packet bumps a received counter and an
 * awaiting gauge and starts a timer sample, and user and service handling add their own counters
 * and timers. Callers keep every Sample they are given and hand it back to the matching processed
 * method. userProcessed and serviceProcessed stop their own sample and then delegate to processed,
 * which closes the overall one. Each received() call needs exactly one processed-family call, or
 * the awaiting value drifts.
 */
package org.cyberix.softwlc.pcrf.vertx.metrics;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;
import io.micrometer.core.instrument.Timer.Sample;

import java.util.concurrent.atomic.AtomicInteger;

public class AcctMetrics extends MetricsBase {

    private final Counter received;
    private final Timer processed;
    private final Counter error;
    /**
     * Kept as a field because Micrometer gauges hold only a weak reference to their state object.
     */
    private final AtomicInteger awaiting = new AtomicInteger(0);

    private final Counter userReceived;
    private final Timer userProcessed;
    private final Counter userError;

    private final Counter serviceReceived;
    private final Timer serviceProcessed;
    private final Counter serviceError;
    private final MeterRegistry registry;

    public AcctMetrics(MeterRegistry mainRegistry) {
        super(mainRegistry);
        this.registry = mainRegistry;
        String prefix = "AcctMetrics.";

        received = mainRegistry.counter(prefix + "command.received");
        error = mainRegistry.counter(prefix + "command.error");
        processed = mainRegistry.timer(prefix + "command.processed");
        Gauge.builder(prefix + "command.awaiting", awaiting, Number::doubleValue)
            .description("Total counter of accounting packets pending processing")
            .register(mainRegistry);

        userReceived = mainRegistry.counter(prefix + "user.received");
        userError = mainRegistry.counter(prefix + "user.error");
        userProcessed = mainRegistry.timer(prefix + "user.processed");

        serviceReceived = mainRegistry.counter(prefix + "service.received");
        serviceError = mainRegistry.counter(prefix + "service.error");
        serviceProcessed = mainRegistry.timer(prefix + "service.processed");

    }

    public Sample received() {
        received.increment();
        awaiting.incrementAndGet();
        return Timer.start(registry);
    }

    /**
     * Counts only the user sub-path and does not touch awaiting, so received() must still be
     * called for the packet.
     */
    public Sample userReceived() {
        userReceived.increment();
        return Timer.start(registry);
    }

    public Sample serviceReceived() {
        serviceReceived.increment();
        return Timer.start(registry);
    }

    public void processed(boolean success, Sample time) {
        if (!success) {
            error.increment();
        }
        time.stop(processed);
        awaiting.decrementAndGet();
    }

    /**
     * A failure adds 1 to user.error and, through processed, 1 to command.error.
     */
    public void userProcessed(boolean success, Sample time, Sample userTime) {
        if (!success) {
            userError.increment();
        }
        userTime.stop(userProcessed);
        processed(success, time);
    }

    public void serviceProcessed(boolean success, Sample time, Sample serviceTime) {
        if (!success) {
            serviceError.increment();
        }
        serviceTime.stop(serviceProcessed);
        processed(success, time);
    }
}
