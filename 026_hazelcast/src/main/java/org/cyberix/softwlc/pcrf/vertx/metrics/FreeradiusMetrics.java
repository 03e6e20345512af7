/*
 * Tracks FreeRADIUS request metrics in two phases, auth and postauth, under a caller-supplied
 * prefix. Each phase has a received counter and an awaiting gauge, and a Sample is started on
 * receipt and stopped on completion. Postauth has no single timer; its outcome picks whether the
 * duration lands in the accept or the reject timer.
 */
package org.cyberix.softwlc.pcrf.vertx.metrics;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;
import io.micrometer.core.instrument.Timer.Sample;

import java.util.concurrent.atomic.AtomicInteger;

public class FreeradiusMetrics extends MetricsBase {

    private final Counter authReceived;
    private final Timer authProcessed;
    private AtomicInteger authAwaiting = new AtomicInteger(0);

    private final Counter postauthReceived;
    private AtomicInteger postauthAwaiting = new AtomicInteger(0);
    private final Timer postauthAccept;
    private final Timer postauthReject;
    private final MeterRegistry registry;

    /**
     * Names are built by appending to the prefix with a leading dot. For example, prefix "fr"
     * gives "fr.auth.received" and "fr.postauth.accept".
     */
    public FreeradiusMetrics(MeterRegistry mainRegistry, String prefix) {
        super(mainRegistry);
        this.registry = mainRegistry;

        authReceived = mainRegistry.counter(prefix + ".auth.received");
        authProcessed = mainRegistry.timer(prefix + ".auth.processed");
        // gauge returns the passed integer, and the field keeps it strongly reachable for the
        // gauge.
        authAwaiting = mainRegistry.gauge(prefix + ".auth.awaiting", authAwaiting);

        postauthReceived = mainRegistry.counter(prefix + ".postauth.received");
        postauthAwaiting = mainRegistry.gauge(prefix + ".postauth.awaiting", postauthAwaiting);
        postauthAccept = mainRegistry.timer(prefix + ".postauth.accept");
        postauthReject = mainRegistry.timer(prefix + ".postauth.reject");
    }

    public Timer.Sample authReceived() {
        authReceived.increment();
        authAwaiting.incrementAndGet();
        return Timer.start(registry);
    }

    public void authProcessed(Sample time) {
        authAwaiting.decrementAndGet();
        time.stop(authProcessed);
    }

    public Timer.Sample postauthReceived() {
        postauthReceived.increment();
        postauthAwaiting.incrementAndGet();
        return Timer.start(registry);
    }

    /**
     * The awaiting gauge drops by 1 for both outcomes. Each request's duration is recorded in
     * exactly one of the two timers, so accepted plus rejected counts equal finished postauth
     * requests.
     */
    public void postauthProcessed(boolean isAccept, Sample time) {
        postauthAwaiting.decrementAndGet();
        if (isAccept) {
            time.stop(postauthAccept);
        } else {
            time.stop(postauthReject);
        }
    }
}
