/*
 * Wraps another SmsGate and forwards sending, the incoming number lists, info, balance and
 * destruction to it unchanged, letting its results and exceptions pass through. getInfo is
 * forwarded, so the reported info comes from the wrapped gate.
 */
package org.cyberix.softwlc.notification.service.sms;

import java.util.List;

import org.cyberix.softwlc.notification.GatewayInfo;
import org.cyberix.softwlc.notification.Message;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.service.bean.CodeDetail;

/**
 * Реализация отправки SMS в зависимости от выбранного альтернативного протокола.
 */
@Deprecated
public class SmsGateSender extends SmsGateImpl {

    /**
     * Not null-checked; a null gate fails with NullPointerException on the first forwarded call.
     */
    private final SmsGate gate;

    public SmsGateSender(SmsGate gate) {
        this.gate = gate;
    }

    /** {@inheritDoc} */
    @Override
    public CodeDetail sendTextSms(Message msg) throws NgwException {
        return gate.sendTextSms(msg);
    }

    /** {@inheritDoc} */
    @Override
    public List<String> getIncomingSmsNumbersList() throws NgwException {
        return gate.getIncomingSmsNumbersList();
    }

    /** {@inheritDoc} */
    @Override
    public List<String> getIncomingCallNumbersList() throws NgwException {
        return gate.getIncomingCallNumbersList();
    }

    /** {@inheritDoc} */
    @Override
    public GatewayInfo getInfo() {
        return gate.getInfo();
    }

    /** {@inheritDoc} */
    @Override
    public String getBalance() throws NgwException {
        return gate.getBalance();
    }

    /** {@inheritDoc} */
    @Override
    public void destroyGate() {
        // A wrapped gate that keeps the default destroyGate throws UnsupportedOperationException,
        // which propagates to the caller.
        gate.destroyGate();
    }
}
