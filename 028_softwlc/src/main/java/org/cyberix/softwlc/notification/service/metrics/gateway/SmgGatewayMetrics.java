/*
 * Counts RADIUS traffic on two Micrometer metrics, each split by a result tag:
 * ngw_smg_radius_send_count with four results and ngw_smg_radius_receive_count with seven. All
 * eleven counters are registered in the constructor, so every series exists at zero before any
 * traffic. Each meter method takes no arguments and increments exactly one counter, so callers
 * choose the outcome by which method they call.
 */
package org.cyberix.softwlc.notification.service.metrics.gateway;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import org.springframework.stereotype.Component;

@Component
public class SmgGatewayMetrics {

    public static final String RADIUS_SEND_COUNT      = "ngw_smg_radius_send_count";
    public static final String RADIUS_RECEIVE_COUNT   = "ngw_smg_radius_receive_count";
    public static final String RESULT_TAG             = "result";

    private final Counter sendResultAck;
    private final Counter sendResultAnak;
    private final Counter sendResultUnexpected;
    private final Counter sendResultUnknown;

    private final Counter receiveResultDatagramFail;
    private final Counter receiveResultMalformedPacket;
    private final Counter receiveResultIncorrectAuth;
    private final Counter receiveResultUnexpectedPacket;
    private final Counter receiveResultSuccess;
    private final Counter receiveResultMissingNumber;

    private final Counter receiveResultNotStopAcct;

    /**
     * Tag values are fixed strings, some containing spaces; "Unexpected packet" appears under both
     * metric names but the two count separately because the names differ.
     */
    public SmgGatewayMetrics(MeterRegistry meterRegistry) {

        this.sendResultAck          = meterRegistry.counter(RADIUS_SEND_COUNT, RESULT_TAG, "ACK");
        this.sendResultAnak         = meterRegistry.counter(RADIUS_SEND_COUNT, RESULT_TAG, "ANAK");
        this.sendResultUnexpected   = meterRegistry.counter(RADIUS_SEND_COUNT, RESULT_TAG, "Unexpected packet");
        this.sendResultUnknown      = meterRegistry.counter(RADIUS_SEND_COUNT, RESULT_TAG, "Unknown");


        this.receiveResultDatagramFail      = meterRegistry.counter(RADIUS_RECEIVE_COUNT, RESULT_TAG, "Datagram receive failure");
        this.receiveResultMalformedPacket   = meterRegistry.counter(RADIUS_RECEIVE_COUNT, RESULT_TAG, "Malformed packet");
        this.receiveResultIncorrectAuth     = meterRegistry.counter(RADIUS_RECEIVE_COUNT, RESULT_TAG, "Incorrect authenticator");
        this.receiveResultUnexpectedPacket  = meterRegistry.counter(RADIUS_RECEIVE_COUNT, RESULT_TAG, "Unexpected packet");
        this.receiveResultSuccess           = meterRegistry.counter(RADIUS_RECEIVE_COUNT, RESULT_TAG, "Success");
        this.receiveResultMissingNumber     = meterRegistry.counter(RADIUS_RECEIVE_COUNT, RESULT_TAG, "Missing phone number");
        this.receiveResultNotStopAcct       = meterRegistry.counter(RADIUS_RECEIVE_COUNT, RESULT_TAG, "Not accounting stop");
    }

    /**
     * The four send methods increment the ACK, ANAK, Unexpected packet and Unknown send series
     * respectively.
     */
    public void meterSendCoACK() {
        sendResultAck.increment();
    }

    public void meterSendCoANAK() {
        sendResultAnak.increment();
    }

    public void meterSendUnexpectedPacket() {
        sendResultUnexpected.increment();
    }

    public void meterSendUnknownRadiusError() {
        sendResultUnknown.increment();
    }

    /**
     * The receive methods map one to one onto the seven receive tags, e.g.
     * meterReceivedMissingNumber adds 1 to ngw_smg_radius_receive_count with result=Missing phone
     * number.
     */
    public void meterFailedToReceiveDatagram() {
        receiveResultDatagramFail.increment();
    }

    public void meterReceivedMalformedPacket() {
        receiveResultMalformedPacket.increment();
    }

    public void meterReceivedIncorrectAuthenticator() {
        receiveResultIncorrectAuth.increment();
    }

    public void meterReceivedUnexpectedPacket() {
        receiveResultUnexpectedPacket.increment();
    }

    public void meterReceivedSuccessPacket() {
        receiveResultSuccess.increment();
    }

    public void meterReceivedMissingNumber() {
        receiveResultMissingNumber.increment();
    }

    /**
     * Counted under the receive metric as its seventh result, even though its field is declared
     * apart from the other six.
     */
    public void meterReceivedNotAccountingStop() {
        receiveResultNotStopAcct.increment();
    }
}
