/*
 * Thin SmsGate adapter: every operation, from sending to balance queries and teardown, forwards to
 * the shared KaspibGateway singleton, so all KaspibSender objects act on one configured gateway.
 */
package org.cyberix.softwlc.notification.service.sms.http.kapsib;

import java.util.List;

import org.cyberix.softwlc.notification.GatewayInfo;
import org.cyberix.softwlc.notification.Message;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.service.bean.CodeDetail;
import org.cyberix.softwlc.notification.service.sms.SmsGateImpl;

public class KaspibSender extends SmsGateImpl {
    @Override
    public CodeDetail sendTextSms(final Message message) throws NgwException {
        return KaspibGateway.getKaspibInstance().sendTextSms(message);
    }

    @Override
    public List<String> getIncomingSmsNumbersList() throws NgwException {
        return KaspibGateway.getKaspibInstance().getIncomingSmsNumbersList();
    }

    @Override
    public List<String> getIncomingCallNumbersList() throws NgwException {
        return KaspibGateway.getKaspibInstance().getIncomingCallNumbersList();
    }

    @Override
    public GatewayInfo getInfo() {
        return KaspibGateway.getKaspibInstance().getInfo();
    }

    @Override
    public String getBalance() throws NgwException {
        return KaspibGateway.getKaspibInstance().getBalance();
    }

    /**
     * Targets the shared singleton rather than a per-sender object, so the call reaches the same
     * gateway that every other sender uses.
     */
    @Override
    public void destroyGate() {
        KaspibGateway.getKaspibInstance().destroyGate();
    }

}
