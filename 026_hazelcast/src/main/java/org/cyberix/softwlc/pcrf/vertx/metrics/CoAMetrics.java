/*
 * Counts CoA command handling without any timers. The command.* counters track incoming commands,
 * and each CoaCmd type has accepted, processed and error counters whose totals are also kept in
 * aggregate counters. A gauge tracks CoA requests sent but not yet answered. The per-type maps are
 * filled for every CoaCmd constant in the constructor, so lookups never miss for a non-null
 * command.
 */
package org.cyberix.softwlc.pcrf.vertx.metrics;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.cyberix.softwlc.pcrf.common.cisco.CoaCmd;
import org.jetbrains.annotations.NotNull;

public class CoAMetrics extends MetricsBase {

    private final Counter commandReceived;
    private final Counter commandAccepted;
    private final Counter commandError;
    private final Counter commandUnsupported;

    private final Counter accepted;
    private final Counter processed;
    private final Counter error;

    private AtomicInteger awaitingCount = new AtomicInteger(0);
    /**
     * Sized to the number of CoaCmd constants, because the constructor stores exactly one counter
     * per constant.
     */
    private final HashMap<CoaCmd, Counter> typeAccepted = new HashMap<>(CoaCmd.values().length);
    private final HashMap<CoaCmd, Counter> typeProcessed = new HashMap<>(CoaCmd.values().length);
    private final HashMap<CoaCmd, Counter> typeError = new HashMap<>(CoaCmd.values().length);

    public CoAMetrics(@NotNull MeterRegistry registry) {
        super(registry);
        String prefix = "CoAMetrics.";

        commandReceived = registry.counter(prefix + "command.received");
        commandAccepted = registry.counter(prefix + "command.accepted");
        commandError = registry.counter(prefix + "command.error");
        commandUnsupported = registry.counter(prefix + "command.unsupported");

        accepted = registry.counter(prefix + "accepted");
        processed = registry.counter(prefix + "processed");
        error = registry.counter(prefix + "error");

        // The returned object is the same one passed in, kept here so the gauge's weak reference
        // stays valid.
        awaitingCount = registry.gauge(prefix + "coa.awaiting", awaitingCount);

        // Per-type names embed the constant name, so a constant named X yields
        // CoAMetrics.X.accepted, CoAMetrics.X.processed and CoAMetrics.X.error.
        for (CoaCmd cmd : CoaCmd.values()) {
            typeAccepted.put(cmd, registry.counter(prefix + cmd.name() + ".accepted"));
            typeProcessed.put(cmd, registry.counter(prefix + cmd.name() + ".processed"));
            typeError.put(cmd, registry.counter(prefix + cmd.name() + ".error"));
        }
    }

    public void commandReceived() {
        commandReceived.increment();
    }

    public void commandAccepted() {
        commandAccepted.increment();
    }

    public void commandError() {
        commandError.increment();
    }

    public void commandUnsupported() {
        commandUnsupported.increment();
    }


    /**
     * The aggregate counter is incremented first. With a null cmd the map returns null and the
     * call throws NullPointerException after the aggregate has already counted.
     */
    public void typeAccepted(CoaCmd cmd) {
        accepted.increment();
        typeAccepted.get(cmd).increment();
    }

    public void typeProcessed(CoaCmd cmd) {
        processed.increment();
        typeProcessed.get(cmd).increment();
    }

    public void typeError(CoaCmd cmd) {
        error.increment();
        typeError.get(cmd).increment();
    }

    /**
     * Pair each send with one coaResponseReceived, or the awaiting gauge keeps the difference.
     */
    public void coaRequestSend() {
        awaitingCount.incrementAndGet();
    }

    public void coaResponseReceived() {
        awaitingCount.decrementAndGet();
    }

}
