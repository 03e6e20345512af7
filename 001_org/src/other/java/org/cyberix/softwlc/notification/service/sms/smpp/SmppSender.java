/*
 * Adapts the shared SmsSmppGate singleton to the SmsSmppGate interface. Sending, both
 * incoming-number lists, gateway info and balance are forwarded to SmsSmppGate.getInstance(), so
 * every SmppSender instance works on the same SMPP gate. Because destroyGate is forwarded too,
 * destroying through any one SmppSender shuts down the gate that all of them share.
 */
package org.cyberix.softwlc.notification.service.sms.smpp;

import java.util.List;

import org.cyberix.softwlc.notification.GatewayInfo;
import org.cyberix.softwlc.notification.Message;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.service.bean.CodeDetail;
import org.cyberix.softwlc.notification.service.sms.SmsGateImpl;

/**
 * Прослойка для отправки SMS через SMPP протокол
 *
 */
public class SmppSender extends SmsGateImpl {

    @Override
    public CodeDetail sendTextSms(Message message) throws NgwException {
        return SmsSmppGate.getInstance().sendTextSms(message);
    }

    @Override
    public List<String> getIncomingSmsNumbersList() {
        return SmsSmppGate.getInstance().getIncomingSmsNumbersList();
    }

    @Override
    public List<String> getIncomingCallNumbersList() {
        return SmsSmppGate.getInstance().getIncomingCallNumbersList();
    }

    @Override
    public GatewayInfo getInfo() {
        return SmsSmppGate.getInstance().getInfo();
    }

    @Override
    public String getBalance() throws NgwException {
        return SmsSmppGate.getInstance().getBalance();
    }

    @Override
    public void destroyGate() {
        SmsSmppGate.getInstance().destroyGate();
    }
}
