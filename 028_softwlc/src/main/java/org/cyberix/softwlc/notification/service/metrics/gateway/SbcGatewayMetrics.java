/*
 * Counts processed RADIUS packets on ngw_sbc_radius_processed_count with a status tag of success
 * or failure. Both counters are registered in the constructor, so each series exists at zero
 * before the first packet, and callers choose one by calling countSuccess or countFailure.
 */
package org.cyberix.softwlc.notification.service.metrics.gateway;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import org.springframework.stereotype.Component;

@Component
public class SbcGatewayMetrics {

    public static final String SBC_PROCESSED_COUNT        = "ngw_sbc_radius_processed_count";

    private final Counter radiusPacketSuccess;
    private final Counter radiusPacketFailure;

    public SbcGatewayMetrics(MeterRegistry registry) {
        this.radiusPacketSuccess = registry
            .counter(
                SBC_PROCESSED_COUNT,
                "status",
                "success"
            );

        this.radiusPacketFailure = registry
            .counter(
                SBC_PROCESSED_COUNT,
                "status",
                "failure"
            );
    }

    public void countSuccess() {
        radiusPacketSuccess.increment();
    }

    public void countFailure() {
        radiusPacketFailure.increment();
    }
}
