/*
 * Publishes access point registration metrics. Counters record successful and failed registrations
 * and updates, and two gauges show waiting and cached AP counts. The gauges are set to absolute
 * values by the caller instead of being stepped up and down. The metric names are public constants
 * so other code can refer to the same meters.
 */
package org.cyberix.softwlc.pcrf.vertx.metrics;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

public class GenericAPRegistrarMetrics extends MetricsBase {

    public static final String GENERIC_AP_REGISTRAR_PREFIX = "GenericAPRegistrar.";
    /**
     * The full name is "GenericAPRegistrar.ap.register.cached". The other constants are built from
     * the same prefix in the same way.
     */
    public static final String AP_CACHED_NAME =  GENERIC_AP_REGISTRAR_PREFIX + "ap.register.cached";
    public static final String APS_WAITING_NAME =  GENERIC_AP_REGISTRAR_PREFIX + "ap.register.waiting";
    public static final String APS_FAILED_UPDATE_NAME =  GENERIC_AP_REGISTRAR_PREFIX + "ap.update.failed";
    public static final String APS_FAILED_REGISTER_NAME =  GENERIC_AP_REGISTRAR_PREFIX + "ap.register.failed";
    public static final String APS_UPDATED_NAME =  GENERIC_AP_REGISTRAR_PREFIX + "ap.update.succeed";
    public static final String APS_REGISTERED_NAME =  GENERIC_AP_REGISTRAR_PREFIX + "ap.register.succeed";

    private final Counter apsRegistered;
    private final Counter apsUpdated;
    private final Counter apsFailedRegister;
    private final Counter apsFailedUpdate;
    private AtomicInteger waitingForRegister = new AtomicInteger(0);
    private AtomicInteger cachedAfterRegister = new AtomicInteger(0);
    private final MeterRegistry registry;

    public GenericAPRegistrarMetrics(@NotNull MeterRegistry mainRegistry) {
        super(mainRegistry);

        this.registry = mainRegistry;

        // this.registry and mainRegistry are the same object here, so counters and gauges land in
        // one registry.
        apsRegistered = registry.counter(APS_REGISTERED_NAME);
        apsUpdated = registry.counter(APS_UPDATED_NAME);
        apsFailedRegister = registry.counter(APS_FAILED_REGISTER_NAME);
        apsFailedUpdate = registry.counter(APS_FAILED_UPDATE_NAME);
        // Assigning the gauge's return value keeps a strong reference to the state object, which
        // the gauge itself holds only weakly.
        waitingForRegister = mainRegistry.gauge(APS_WAITING_NAME, waitingForRegister);
        cachedAfterRegister = mainRegistry.gauge(AP_CACHED_NAME, cachedAfterRegister);
    }

    public void apRegistered() {
        apsRegistered.increment();
    }

    public void apFailedToRegister() {
        apsFailedRegister.increment();
    }

    public void apUpdated() {
        apsUpdated.increment();
    }

    public void apFailedToUpdate() {
        apsFailedUpdate.increment();
    }

    /**
     * Overwrites the previous value. Passing 0 shows no APs waiting, and the gauge does not sum
     * repeated calls.
     */
    public void setWaitingCount(int count) {
        waitingForRegister.set(count);
    }

    public void setCachedCount(int count) {
        cachedAfterRegister.set(count);
    }
}
