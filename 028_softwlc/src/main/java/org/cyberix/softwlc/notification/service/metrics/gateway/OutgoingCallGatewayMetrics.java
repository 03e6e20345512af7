/*
 * Wraps an OutgoingCallGateway and counts each executeCall outcome on
 * ngw_outgoing_call_execute_count, tagged with a StatusCode name. It extends
 * OutgoingCallGatewayImpl, yet both overridden methods forward to the wrapped gateway instead of
 * the inherited code.
 */
package org.cyberix.softwlc.notification.service.metrics.gateway;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.HashMap;
import java.util.Map;

import org.cyberix.softwlc.notification.StatusCode;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.service.OutgoingCallGateway;
import org.cyberix.softwlc.notification.service.call.OutgoingCallGatewayImpl;

public class OutgoingCallGatewayMetrics extends OutgoingCallGatewayImpl {

    public static final String EXECUTE_CALL_COUNT    = "ngw_outgoing_call_execute_count";
    public static final String STATUS_TAG            = "status";

    private final OutgoingCallGateway   outgoingCallGateway;
    private final Map<String, Counter>  executeCounters;
    private final MeterRegistry         meterRegistry;

    public OutgoingCallGatewayMetrics(MeterRegistry meterRegistry, OutgoingCallGateway outgoingCallGateway) {
        this.executeCounters        = new HashMap<>();
        this.meterRegistry          = meterRegistry;
        this.outgoingCallGateway    = outgoingCallGateway;
    }

    @Override
    public String executeCall(String phone) throws NgwException {
        try {
            String status = outgoingCallGateway.executeCall(phone);
            meterExecute(StatusCode.SUCCESS);
            return status;
        } catch (NgwException e) {
            meterExecute(e.getCode());
            throw e;
        } catch (Exception e) {
            meterExecute(StatusCode.FAILED);
            throw e;
        }
    }

    @Override
    public void destroyGate() {
        outgoingCallGateway.destroyGate();
    }

    /**
     * Counters are cached by the enum constant's name, so each status registers once, e.g. two
     * FAILED calls leave one counter at 2.
     */
    private void meterExecute(StatusCode status) {
        Counter counter = executeCounters.computeIfAbsent(
            status.name(),
            statusValue -> Counter.builder(EXECUTE_CALL_COUNT)
                .tag(STATUS_TAG, statusValue)
                .register(meterRegistry)
        );
        counter.increment();
    }
}
