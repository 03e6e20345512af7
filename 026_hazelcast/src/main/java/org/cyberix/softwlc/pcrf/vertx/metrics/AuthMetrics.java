/*
 * Collects Micrometer metrics for authorization requests under the "AuthMetrics." prefix. Every
 * request has an overall counter, timer, error counter and awaiting gauge. Each handling path has
 * its own received counter, timer and error counter: user, MAC, service, script, IP shaper, office
 * shaper, OTT xauth and Cisco. A path's received method starts a sample, and its processed method
 * stops that sample and then calls processed to close the overall sample from received(). A
 * separate NAS cache lookup timer and error counter run outside that pairing and do not touch the
 * gauge.
 */
package org.cyberix.softwlc.pcrf.vertx.metrics;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;
import io.micrometer.core.instrument.Timer.Sample;

import java.util.concurrent.atomic.AtomicInteger;

public class AuthMetrics extends MetricsBase {

    private final Timer getNasFromCache;
    private final Counter errorGeetNasFromCache;

    private final Counter received;
    private final Timer processed;
    private final Counter error;
    /**
     * MeterRegistry.gauge returns the object it is given, so after construction this field is the
     * gauge's state object. Keeping the reference here stops the gauge's weak reference from being
     * cleared.
     */
    private AtomicInteger awaiting = new AtomicInteger(0);

    private final Counter userReceived;
    private final Timer userProcessed;
    private final Counter userError;

    private final Counter macReceived;
    private final Timer macProcessed;
    private final Counter macError;

    private final Counter serviceReceived;
    private final Timer serviceProcessed;
    private final Counter serviceError;

    private final Counter scriptReceived;
    private final Timer scriptProcessed;
    private final Counter scriptError;

    private final Counter ipShaperReceived;
    private final Timer ipShaperProcessed;
    private final Counter ipShaperError;

    private final Counter officeShaperReceived;
    private final Timer officeShaperProcessed;
    private final Counter officeShaperError;

    private final Counter ottXauthReceived;
    private final Timer ottXauthProcessed;
    private final Counter ottXauthError;

    private final Counter ciscoReceived;
    private final Timer ciscoProcessed;
    private final Counter ciscoError;
    private final MeterRegistry registry;

    public AuthMetrics(MeterRegistry mainRegistry) {
        super(mainRegistry);
        this.registry = mainRegistry;
        String prefix = "AuthMetrics.";

        received = mainRegistry.counter(prefix + "command.received");
        processed = mainRegistry.timer(prefix + "command.processed");
        error = mainRegistry.counter(prefix + "command.error");
        // The gauge reports the current value of the integer: each received() raises it by 1 and
        // each processed() lowers it by 1.
        awaiting = mainRegistry.gauge(prefix + "command.awaiting", awaiting);

        getNasFromCache = mainRegistry.timer(prefix + "get.nas.time");
        errorGeetNasFromCache = mainRegistry.counter(prefix + "error.get.nas");

        userReceived = mainRegistry.counter(prefix + "user.received");
        userProcessed = mainRegistry.timer(prefix + "user.processed");
        userError = mainRegistry.counter(prefix + "user.error");

        macReceived = mainRegistry.counter(prefix + "mac.received");
        macProcessed = mainRegistry.timer(prefix + "mac.processed");
        macError = mainRegistry.counter(prefix + "mac.error");

        // The received count is published as service.with.script.received, while this path's timer
        // and error counter use service.processed and service.error. Any query must use these
        // exact names.
        serviceReceived = mainRegistry.counter(prefix + "service.with.script.received");
        serviceProcessed = mainRegistry.timer(prefix + "service.processed");
        serviceError = mainRegistry.counter(prefix + "service.error");

        scriptReceived = mainRegistry.counter(prefix + "script.received");
        scriptProcessed = mainRegistry.timer(prefix + "script.processed");
        scriptError = mainRegistry.counter(prefix + "script.error");

        ipShaperReceived = mainRegistry.counter(prefix + "ip.shaper.received");
        ipShaperProcessed = mainRegistry.timer(prefix + "ip.shaper.processed");
        ipShaperError = mainRegistry.counter(prefix + "ip.shaper.error");

        officeShaperReceived = mainRegistry.counter(prefix + "office.shaper.received");
        officeShaperProcessed = mainRegistry.timer(prefix + "office.shaper.processed");
        officeShaperError = mainRegistry.counter(prefix + "office.shaper.error");

        ottXauthReceived = mainRegistry.counter(prefix + "ott.xauth.received");
        ottXauthProcessed = mainRegistry.timer(prefix + "ott.xauth.processed");
        ottXauthError = mainRegistry.counter(prefix + "ott.xauth.error");

        ciscoReceived = mainRegistry.counter(prefix + "cisco.received");
        ciscoProcessed = mainRegistry.timer(prefix + "cisco.processed");
        ciscoError = mainRegistry.counter(prefix + "cisco.error");
    }

    /**
     * Opens a request. The returned sample must reach processed, directly or through one
     * path-specific processed method, exactly once, so that awaiting returns to its prior value.
     */
    public Sample received() {
        received.increment();
        awaiting.incrementAndGet();
        return Timer.start(registry);
    }

    /**
     * Path-specific received methods like this one only count and start a second sample. They do
     * not change awaiting, so the caller also needs the sample from received().
     */
    public Sample userReceived() {
        userReceived.increment();
        return Timer.start(registry);
    }

    public Sample ciscoReceived() {
        ciscoReceived.increment();
        return Timer.start(registry);
    }

    public Sample macReceived() {
        macReceived.increment();
        return Timer.start(registry);
    }

    public Sample serviceReceived() {
        serviceReceived.increment();
        return Timer.start(registry);
    }

    public Sample scriptReceived() {
        scriptReceived.increment();
        return Timer.start(registry);
    }

    public Sample ipShaperReceived() {
        ipShaperReceived.increment();
        return Timer.start(registry);
    }

    public Sample officeShaperReceived() {
        officeShaperReceived.increment();
        return Timer.start(registry);
    }

    public Sample ottXauthReceived() {
        ottXauthReceived.increment();
        return Timer.start(registry);
    }

    /**
     * The gauge is decremented before the overall timer is stopped, and a failure is counted in
     * command.error whichever path handled the request.
     */
    public void processed(boolean success, Sample time) {
        if (!success) {
            error.increment();
        }
        awaiting.decrementAndGet();
        time.stop(processed);
    }

    /**
     * Path-specific processed methods follow one pattern: count a path error, stop the path
     * sample, then close the overall sample. For example, a failed MAC request passed to
     * macProcessed adds 1 to mac.error and 1 to command.error, and records one duration in each of
     * mac.processed and command.processed.
     */
    public void userProcessed(boolean success, Sample time, Sample userTime) {
        if (!success) {
            userError.increment();
        }
        userTime.stop(userProcessed);
        processed(success, time);
    }

    /**
     * Calling this together with another path's processed method for the same request would run
     * processed twice and lower awaiting by 2.
     */
    public void ciscoProcessed(boolean success, Sample time, Sample ciscoTime) {
        if (!success) {
            ciscoError.increment();
        }
        ciscoTime.stop(ciscoProcessed);
        processed(success, time);
    }

    public void macProcessed(boolean success, Sample time, Sample macTime) {
        if (!success) {
            macError.increment();
        }
        macTime.stop(macProcessed);
        processed(success, time);
    }

    public void serviceProcessed(boolean success, Sample time, Sample serviceTime) {
        if (!success) {
            serviceError.increment();
        }
        serviceTime.stop(serviceProcessed);
        processed(success, time);
    }

    public void scriptProcessed(boolean success, Sample time, Sample scriptTime) {
        if (!success) {
            scriptError.increment();
        }
        scriptTime.stop(scriptProcessed);
        processed(success, time);
    }

    public void ipShaperProcessed(boolean success, Sample time, Sample ipShaperTime) {
        if (!success) {
            ipShaperError.increment();
        }
        ipShaperTime.stop(ipShaperProcessed);
        processed(success, time);
    }

    public void officeShaperProcessed(boolean success, Sample time, Sample officeShaperTime) {
        if (!success) {
            officeShaperError.increment();
        }
        officeShaperTime.stop(officeShaperProcessed);
        processed(success, time);
    }

    public void ottXauthProcessed(boolean success, Sample time, Sample ottXauthTime) {
        if (!success) {
            ottXauthError.increment();
        }
        ottXauthTime.stop(ottXauthProcessed);
        processed(success, time);
    }

    /**
     * Starts timing a NAS cache lookup on its own. It is not tied to received() or the awaiting
     * gauge.
     */
    public Sample getNasFromCacheStarted() {
        return Timer.start(registry);
    }

    /**
     * The sample comes before the success flag here, the reverse of the other processed methods. A
     * failed lookup still records its duration in get.nas.time.
     */
    public void getNasFromCacheProcessed(Sample time, boolean success) {
        if (!success) {
            errorGeetNasFromCache.increment();
        }
        time.stop(getNasFromCache);
    }
}
